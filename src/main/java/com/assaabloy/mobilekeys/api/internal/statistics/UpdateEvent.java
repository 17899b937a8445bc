package com.assaabloy.mobilekeys.api.internal.statistics;

public class UpdateEvent extends RecordedEvent {
    public UpdateEvent() {
        super("update");
    }
}
