package com.assaabloy.mobilekeys.api.internal.statistics;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;

public class CdmEvent extends RecordedEvent {
    public CdmEvent(int statusCode) {
        super("cdm", statusCode);
    }

    public CdmEvent(int statusCode, InternalErrorCode error) {
        super("cdm", statusCode, error);
    }
}
