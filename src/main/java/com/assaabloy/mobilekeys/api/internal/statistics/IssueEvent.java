package com.assaabloy.mobilekeys.api.internal.statistics;

public class IssueEvent extends StatisticEvent {
    public IssueEvent() {
        super("issue");
    }
}
