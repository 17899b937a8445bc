/*
 * Declares a single reset operation for objects whose state can be reset on demand.
 */
package com.assaabloy.mobilekeys.api.internal.credentials;

public interface Resettable {
    void reset();
}
