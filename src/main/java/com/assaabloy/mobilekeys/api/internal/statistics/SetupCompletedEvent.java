package com.assaabloy.mobilekeys.api.internal.statistics;

public class SetupCompletedEvent extends RecordedEvent {
    public SetupCompletedEvent() {
        super("setupCompleted");
    }
}
