package com.assaabloy.mobilekeys.api.internal;

/** Lets one reader session run at a time: the scanner that opens a reader holds it until the session ends. */
public final class BleSessionRegistry {
    private Object holder;

    public synchronized boolean tryAcquire(Object owner) {
        if (holder != null && holder != owner) {
            return false;
        }
        holder = owner;
        return true;
    }

    public synchronized boolean isHeldBy(Object owner) {
        return holder == owner;
    }

    public static void release(BleSessionRegistry registry, Object owner) {
        synchronized (registry) {
            if (registry.holder == owner) {
                registry.holder = null;
            }
        }
    }
}
