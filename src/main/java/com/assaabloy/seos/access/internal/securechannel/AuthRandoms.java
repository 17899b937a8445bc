/*
 * Holds the four byte arrays produced during authentication for code in this package. Each
 * constructor argument is checked first, and a null or empty array raises a SeosException. Each
 * array is then stored as an Arrays.copyOf copy, so later changes to the caller's arrays do not
 * reach these fields.
 */
package com.assaabloy.seos.access.internal.securechannel;

import com.assaabloy.seos.access.util.SeosException;

import java.util.Arrays;

public final class AuthRandoms {
    final byte[] randomIfd;
    final byte[] randomIcc;
    final byte[] nonceThird;
    final byte[] nonceFourth;

    public AuthRandoms(byte[] randomIfd, byte[] randomIcc,
                       byte[] nonceThird, byte[] nonceFourth) {
        requireNonEmpty("randomIfd", randomIfd);
        requireNonEmpty("randomIcc", randomIcc);
        requireNonEmpty("", nonceThird);
        requireNonEmpty("", nonceFourth);
        this.randomIfd = Arrays.copyOf(randomIfd, randomIfd.length);
        this.randomIcc = Arrays.copyOf(randomIcc, randomIcc.length);
        this.nonceThird = Arrays.copyOf(nonceThird, nonceThird.length);
        this.nonceFourth = Arrays.copyOf(nonceFourth, nonceFourth.length);
    }

    private static void requireNonEmpty(String randomName, byte bytes[]) {
        if (bytes == null || bytes.length == 0) {
            throw new SeosException(randomName + " generated during authentication is empty");
        }
    }
}
