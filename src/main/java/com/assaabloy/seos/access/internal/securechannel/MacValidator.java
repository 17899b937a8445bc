package com.assaabloy.seos.access.internal.securechannel;

import com.assaabloy.seos.access.internal.util.HexUtils;
import com.assaabloy.seos.access.util.SeosException;

import java.util.Arrays;

/**
 * Utility class for checking if two MACs are equal.
 */
public final class MacValidator {

    /**
     * Checks if two MACs are equal. If they are not equal,
     * an unchecked {@link com.assaabloy.seos.access.util.SeosException} is thrown.
     * The exception's message is built using hex representation of two arrays with MACs.
     *
     * @param mac         first MAC to check
     * @param expectedMac second MAC to check
     */
    public static void verifyMac(byte[] mac, byte[] expectedMac) {
        if (!Arrays.equals(mac, expectedMac)) {
            throw new SeosException("Invalid MAC, expected: "
                + HexUtils.toHex(expectedMac)
                + ", calculated: "
                + HexUtils.toHex(mac)
            );
        }
    }
}
