package com.assaabloy.mobilekeys.api.internal.migration;

// A migration of data kept by an earlier SDK version.
public interface KeyProvisioner {
    enum Status {
        NOT_REQUIRED,
        COMPLETED,
        FAILED,
        SKIPPED
    }

    Status getStatus();
}
