package com.assaabloy.mobilekeys.api.internal.statistics;

public class RevokeEvent extends RecordedEvent {
    public RevokeEvent() {
        super("revoke");
    }
}
