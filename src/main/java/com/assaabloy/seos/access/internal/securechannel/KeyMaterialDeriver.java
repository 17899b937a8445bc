/*
 * Derives per-challenge key material from the MAC key of a key pair. CMAC runs over messages built
 * from the challenge, a fixed constant, a fixed two-byte value and a rising counter byte, and the
 * outputs are concatenated. The result is split into a header (the challenge plus six derived
 * bytes) and a 16-byte key.
 */
package com.assaabloy.seos.access.internal.securechannel;

import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.internal.util.ByteUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.internal.util.HexUtils;

import java.util.Arrays;

public final class KeyMaterialDeriver {

    private static final byte[] kdfConstant = HexUtils.toBytes("000000000000000000 02 00");

    public static DerivedKeyMaterial derive(SymmetricKeyPair keyPair, short challenge) {
        FluentOutputStream stream = new FluentOutputStream();

        byte[] macMessage;
        byte counter = 0x01;
        // Rounds continue until at least 22 bytes exist, which covers 6 header bytes plus 16 key
        // bytes; with 16-byte CMAC outputs that takes two rounds, with counters 1 and 2.
        while (stream.size() < 3 * 7 + 1) {
            macMessage = new FluentOutputStream()
                    .write(ByteUtils.shortToByteArray(challenge)) // 2 bytes
                    .write(kdfConstant) // 11 bytes
                    .write(ByteUtils.shortToByteArray((short) 0xB0)) // 2 bytes
                    .write(counter++).toByteArray();

            stream.write(keyPair.macKey().cmac(macMessage));
        }

        byte[] key = stream.toByteArray();

        byte[] header = new FluentOutputStream()
                .write(ByteUtils.shortToByteArray(challenge))
                .write(Arrays.copyOfRange(key, 0, 6)).toByteArray();
        // Bytes 6 to 21 become the key, and any derived bytes past 22 are dropped.
        key = Arrays.copyOfRange(key, 6, 22);

        return new DerivedKeyMaterial(header, key);
    }

    public static final class DerivedKeyMaterial {

        public final byte[] header;
        public final byte[] key;

        public DerivedKeyMaterial(byte[] header, byte[] key) {
            this.header = ArrayUtils.copy(header);
            this.key = ArrayUtils.copy(key);
        }
    }
}
