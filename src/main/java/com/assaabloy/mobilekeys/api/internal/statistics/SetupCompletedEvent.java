package com.assaabloy.mobilekeys.api.internal.statistics;

public class SetupCompletedEvent extends StatisticEvent {
    public SetupCompletedEvent() {
        super("setupCompleted");
    }
}
