package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;

public class MobileKeysException extends Exception {
    private final InternalErrorCode errorCode;

    public MobileKeysException(InternalErrorCode errorCode, Throwable cause, String errorStatus) {
        super(errorStatus, cause);
        this.errorCode = errorCode;
    }

    public InternalErrorCode getErrorCode() {
        return errorCode;
    }
}
