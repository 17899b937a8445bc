package com.assaabloy.mobilekeys.api.internal.statistics;

import com.assaabloy.mobilekeys.api.internal.util.ApiException;

public class ErrorEvent extends RecordedEvent {
    public ErrorEvent(ApiException error, int commandIndex, String invitationCode) {
        super("error", error.getErrorCode(), commandIndex, invitationCode);
    }
}
