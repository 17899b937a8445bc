package com.assaabloy.mobilekeys.api.internal.statistics;

public class UpdateEvent extends StatisticEvent {
    public UpdateEvent() {
        super("update");
    }
}
