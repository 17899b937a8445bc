package com.assaabloy.mobilekeys.api.ble.advertisement.parser;

import java.io.ByteArrayInputStream;

/**
 * The buffer is not copied, so later changes to it show up in reads. Reads past the end return -1.
 */
final class ScanDataInputStream extends ByteArrayInputStream {
    /**
     * Creates a {@code ByteArrayInputStream} so that it uses {@code buf} as its
     * buffer array. The initial value of {@code pos} is {@code 0} and the
     * initial value of {@code count} is the length of {@code buf}.
     *
     * @param buf the input buffer.
     */
    public ScanDataInputStream(byte[] buf) {
        super(buf);
    }
}
