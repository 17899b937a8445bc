package com.assaabloy.mobilekeys.api.internal.util;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;

// A failed SDK job: its error code, and the text or cause that tells why.
public class ApiException extends RuntimeException {
    private final InternalErrorCode errorCode;

    public ApiException(InternalErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public ApiException(InternalErrorCode errorCode, String errorStatus) {
        super(errorStatus);
        this.errorCode = errorCode;
    }

    public ApiException(InternalErrorCode errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    public ApiException(InternalErrorCode errorCode, Throwable cause, String errorStatus) {
        super(errorStatus, cause);
        this.errorCode = errorCode;
    }

    public InternalErrorCode getErrorCode() {
        return errorCode;
    }

    public String getErrorStatus() {
        return getMessage();
    }
}
