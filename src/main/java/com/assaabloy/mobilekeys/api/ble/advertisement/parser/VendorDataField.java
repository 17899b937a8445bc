/*
 * Pairs a type byte with its own copy of a data array.
 */
package com.assaabloy.mobilekeys.api.ble.advertisement.parser;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;

final class VendorDataField {
    final byte type;
    final byte[] data;

    public VendorDataField(byte type, byte[] data) {
        this.type = type;
        // The copy keeps later changes to the caller's array out of this field.
        this.data = ArrayUtils.copy(data);
    }
}
