/*
 * Reuses scan result objects through a static free list guarded by one lock. obtain() pops the
 * head or allocates a new object, then fills it outside the lock. recycle() clears the object and
 * pushes it, keeping at most 20.
 */
package com.assaabloy.mobilekeys.api.ble.connection2;

import java.util.Arrays;

public class PooledScanResult {
    private boolean inPool;
    private PooledScanResult nextInPool;
    private static final Object poolLock = new Object();
    private static PooledScanResult pool;
    private static int poolSize;

    String address;
    int rssi;
    byte[] data;
    long timestamp;

    private PooledScanResult() {}

    public final void recycle() {
        synchronized (poolLock) {
            // Makes repeated recycle calls harmless; without this check the same object could be
            // linked twice and later handed out twice.
            if (inPool) {
                return;
            }

            // Clear data.
            this.data = null;
            this.rssi = 0;
            this.address = null;

            inPool = true;

            // When the pool already holds 20, the object is still marked inPool but is not linked,
            // so it is simply dropped.
            if (poolSize < 20) {
                ++poolSize;
                nextInPool = pool;
                pool = this;        // Insert into pool
            }
        }
    }

    public static PooledScanResult obtain(final String address,
                                          final int rssi,
                                          final byte[] data,
                                          final long timestamp) {
        PooledScanResult result;
        synchronized (poolLock) {
            if (pool != null) {
                result = pool;
                pool = result.nextInPool;
                result.nextInPool = null;
                result.inPool = false;
                --poolSize;
            } else {
                result = new PooledScanResult();
            }
        }

        result.address = address;
        result.rssi = rssi;
        // Copies the caller's array, so later changes to it do not affect the result; a null array
        // throws.
        result.data = Arrays.copyOf(data, data.length);
        result.timestamp = timestamp;

        return result;
    }
}
