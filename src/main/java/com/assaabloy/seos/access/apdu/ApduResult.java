package com.assaabloy.seos.access.apdu;

import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.internal.util.HexUtils;

import java.util.Arrays;

/**
 * An APDU response: data followed by the status word.
 */
public final class ApduResult {

    private final byte[] bytes;

    public ApduResult(byte[] bytes) {
        if (bytes == null || bytes.length < 2) {
            throw new IllegalArgumentException("An APDU response has at least two bytes");
        }
        this.bytes = ArrayUtils.copy(bytes);
    }

    public byte[] toBytes() {
        return ArrayUtils.copy(bytes);
    }

    public byte[] data() {
        return Arrays.copyOf(bytes, bytes.length - 2);
    }

    public StatusWord status() {
        return StatusWord.parse(bytes);
    }

    public boolean isValidStatus() {
        return StatusWord.NO_ERROR.equals(status());
    }

    public String toHexString() {
        return HexUtils.toHex(bytes);
    }

    @Override
    public String toString() {
        return toHexString();
    }
}
