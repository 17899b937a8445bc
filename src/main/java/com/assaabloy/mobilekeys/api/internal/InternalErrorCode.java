package com.assaabloy.mobilekeys.api.internal;

public enum InternalErrorCode {
    INTERNAL_ERROR,
    UNKNOWN_ERROR,
    API_SESSION_CLOSED,
    SDK_BUSY,
    DATA_STORAGE_DECRYPTION_FAILED,
    DATA_STORAGE_ENCRYPTION_FAILED,
    SERVER_COMMUNICATION_FAILED,
    UNKNOWN_INVITATION_CODE,
    SECURE_ELEMENT_ERROR,
    ENDPOINT_ERROR;

    // The error of a TSM answer that is not a success: the server refused the endpoint (4xx) or failed (else).
    public static InternalErrorCode fromStatusCode(int statusCode) {
        return statusCode >= 400 && statusCode < 500 ? ENDPOINT_ERROR : SERVER_COMMUNICATION_FAILED;
    }
}
