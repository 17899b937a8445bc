package com.assaabloy.mobilekeys.api.internal.statistics;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;

public class PersonalizeEvent extends RecordedEvent {
    public PersonalizeEvent(int statusCode, int pollCycles) {
        super("personalize", statusCode, pollCycles);
    }

    public PersonalizeEvent(int statusCode, InternalErrorCode error, int pollCycles) {
        super("personalize", statusCode, error, pollCycles);
    }
}
