package com.assaabloy.mobilekeys.api.internal.statistics;

public class IssueEvent extends RecordedEvent {
    public IssueEvent() {
        super("issue");
    }
}
