package com.assaabloy.mobilekeys.api.ble.util;

import java.util.UUID;

/** The lock's and the reader's service UUID of one lock service code. */
public final class UuidPair {
    private final UUID lockServiceUuid;
    private final UUID readerServiceUuid;

    public UuidPair(UUID lockServiceUuid, UUID readerServiceUuid) {
        this.lockServiceUuid = lockServiceUuid;
        this.readerServiceUuid = readerServiceUuid;
    }

    public UUID getLockServiceUuid() {
        return lockServiceUuid;
    }

    public UUID getReaderServiceUuid() {
        return readerServiceUuid;
    }
}
