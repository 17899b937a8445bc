package com.assaabloy.mobilekeys.api.ble.advertisement.parser;

import android.util.SparseArray;

import com.assaabloy.mobilekeys.api.ble.core.transport.session.params.BleConnectionParams;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Reads a reader's scan record: AD structures (length, type, data) with its 128-bit service UUID, its name and the
 * vendor data of {@link BleConnectionParams#COMPANY_ID}. A field the record lacks is taken from the defaults, keyed
 * by AD type.
 */
public final class AdvertisementParser {
    static final int TYPE_UUID128_INCOMPLETE = 0x06;
    static final int TYPE_UUID128_COMPLETE = 0x07;
    static final int TYPE_SHORT_NAME = 0x08;
    static final int TYPE_COMPLETE_NAME = 0x09;
    static final int TYPE_MANUFACTURER_DATA = 0xff;

    private final SparseArray<byte[]> defaults;

    public AdvertisementParser(SparseArray<byte[]> defaults) {
        this.defaults = defaults;
    }

    public AdvertisementPackage parse(byte[] scanRecord) {
        SparseArray<VendorDataField> fields = new SparseArray<>();
        ScanDataInputStream in = new ScanDataInputStream(scanRecord == null ? new byte[0] : scanRecord);
        int length;
        while ((length = in.read()) > 0) {
            int type = in.read();
            byte[] data = new byte[length - 1];
            if (type < 0 || in.read(data, 0, data.length) < data.length) {
                break;
            }
            fields.put(type, new VendorDataField((byte) type, data));
        }
        UUID uuid = null;
        byte[] uuidBytes = field(fields, TYPE_UUID128_COMPLETE);
        if (uuidBytes == null) {
            uuidBytes = field(fields, TYPE_UUID128_INCOMPLETE);
        }
        if (uuidBytes != null && uuidBytes.length >= 16) {
            ByteBuffer buffer = ByteBuffer.wrap(uuidBytes, 0, 16).order(ByteOrder.LITTLE_ENDIAN);
            long least = buffer.getLong();
            uuid = new UUID(buffer.getLong(), least);
        }
        byte[] name = field(fields, TYPE_COMPLETE_NAME);
        if (name == null) {
            name = field(fields, TYPE_SHORT_NAME);
        }
        byte[] vendor = field(fields, TYPE_MANUFACTURER_DATA);
        byte[] vendorData = null;
        if (vendor != null && vendor.length >= 2
                && ((vendor[0] & 0xff) | (vendor[1] & 0xff) << 8) == BleConnectionParams.COMPANY_ID) {
            vendorData = new byte[vendor.length - 2];
            System.arraycopy(vendor, 2, vendorData, 0, vendorData.length);
        }
        Integer code = uuid == null ? null : (int) (uuid.getLeastSignificantBits() & 0xffffffffL);
        return new AdvertisementPackage(uuid, BleConnectionParams.fromBytes(vendorData),
                name == null ? null : new String(name, StandardCharsets.UTF_8), code);
    }

    private byte[] field(SparseArray<VendorDataField> fields, int type) {
        VendorDataField field = fields.get(type);
        return field != null ? field.data : defaults == null ? null : defaults.get(type);
    }
}
