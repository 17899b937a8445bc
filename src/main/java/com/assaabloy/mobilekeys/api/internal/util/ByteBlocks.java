package com.assaabloy.mobilekeys.api.internal.util;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The vault's block layout: a 512 byte head block, then blocks of 32767 bytes.
 */
public final class ByteBlocks {
    public static final int HEAD_SIZE = 512;
    public static final int BLOCK_SIZE = 32767;

    private ByteBlocks() {
    }

    public static byte[][] split(byte[] data) {
        List<byte[]> blocks = new ArrayList<>();
        int size = HEAD_SIZE;
        for (int offset = 0; offset < data.length; offset += size, size = BLOCK_SIZE) {
            blocks.add(Arrays.copyOfRange(data, offset, Math.min(data.length, offset + size)));
        }
        return blocks.toArray(new byte[0][]);
    }

    public static byte[] join(byte[][] blocks) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] block : blocks) {
            out.write(block, 0, block.length);
        }
        return out.toByteArray();
    }
}
