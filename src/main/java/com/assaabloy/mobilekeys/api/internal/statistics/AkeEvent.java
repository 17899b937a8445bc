package com.assaabloy.mobilekeys.api.internal.statistics;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;

public class AkeEvent extends RecordedEvent {
    public AkeEvent(int statusCode, int akeOperations) {
        super("ake", statusCode, akeOperations);
    }

    public AkeEvent(int statusCode, int akeOperations, InternalErrorCode error) {
        super("ake", statusCode, akeOperations, error);
    }
}
