/*
 * Fills x bytes of a caller's array, starting at offset, with SecureRandom output drawn into a
 * scratch buffer first.
 */
package crypto.keys;

import java.security.SecureRandom;

public final class RandomSource extends framework.RandomData {

    public SecureRandom rng = new SecureRandom();

    @Override
    public void generateData(byte[] randy, short offset, short x) {
        byte[] buffer = new byte[x];
        this.rng.nextBytes(buffer);
        int curr = 0;
        // Writes randy from offset to offset + x - 1; a short array throws
        // ArrayIndexOutOfBoundsException.
        for (int i = offset; curr < x; ++i) {
            randy[i] = buffer[curr++];
        }
    }

}
