package com.assaabloy.mobilekeys.api.ble.core.transport.session.params;

import java.nio.charset.StandardCharsets;

/**
 * The reader's vendor data in its advertisement (manufacturer specific data, after the company id):
 * byte 0 flags (bit 0 privileged advertiser, bit 1 enhanced tap, bit 2 network opening), byte 1 the RSSI at which
 * a tap opens (signed), then the reader's network address in UTF-8. This layout is the project's own: the real one
 * was lost; AdvertisementParser reads it and the reader stand-in writes it.
 */
public final class BleConnectionParams {
    public static final int COMPANY_ID = 0x03A0;
    public static final int FLAG_PRIVILEGED = 1;
    public static final int FLAG_ENHANCED_TAP = 2;
    public static final int FLAG_NETWORK = 4;
    public static final int DEFAULT_TAP_RSSI = -60;

    private final int flags;
    private final int tapRssi;
    private final String networkAddress;

    public BleConnectionParams(int flags, int tapRssi, String networkAddress) {
        this.flags = flags;
        this.tapRssi = tapRssi;
        this.networkAddress = networkAddress;
    }

    /** Reads the vendor bytes; missing bytes take the defaults (no flags, {@link #DEFAULT_TAP_RSSI}). */
    public static BleConnectionParams fromBytes(byte[] data) {
        int flags = data != null && data.length > 0 ? data[0] & 0xff : 0;
        int tapRssi = data != null && data.length > 1 ? data[1] : DEFAULT_TAP_RSSI;
        String address = data != null && data.length > 2
                ? new String(data, 2, data.length - 2, StandardCharsets.UTF_8) : null;
        return new BleConnectionParams(flags, tapRssi, address);
    }

    public byte[] toBytes() {
        byte[] address = networkAddress == null ? new byte[0] : networkAddress.getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[2 + address.length];
        data[0] = (byte) flags;
        data[1] = (byte) tapRssi;
        System.arraycopy(address, 0, data, 2, address.length);
        return data;
    }

    public boolean isPrivileged() {
        return (flags & FLAG_PRIVILEGED) != 0;
    }

    public boolean isEnhancedTapSupported() {
        return (flags & FLAG_ENHANCED_TAP) != 0;
    }

    public boolean isNetworkSupported() {
        return (flags & FLAG_NETWORK) != 0;
    }

    public int tapRssi() {
        return tapRssi;
    }

    public String networkAddress() {
        return networkAddress;
    }
}
