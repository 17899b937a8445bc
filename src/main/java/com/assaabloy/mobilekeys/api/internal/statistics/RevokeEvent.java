package com.assaabloy.mobilekeys.api.internal.statistics;

public class RevokeEvent extends StatisticEvent {
    public RevokeEvent() {
        super("revoke");
    }
}
