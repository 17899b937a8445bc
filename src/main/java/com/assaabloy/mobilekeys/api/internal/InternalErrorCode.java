package com.assaabloy.mobilekeys.api.internal;

public enum InternalErrorCode {
    INTERNAL_ERROR
}
