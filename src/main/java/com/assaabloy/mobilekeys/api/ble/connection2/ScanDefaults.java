/*
 * Declares an empty final class with no fields or methods.
 */
package com.assaabloy.mobilekeys.api.ble.connection2;

public final class ScanDefaults {
}
