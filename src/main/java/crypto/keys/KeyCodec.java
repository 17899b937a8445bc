/*
 * Converts a key object to and from Bouncy Castle parameters and supplies its key-generation
 * settings.
 */
package crypto.keys;

import java.security.SecureRandom;

public interface KeyCodec {

    org.bouncycastle.crypto.KeyGenerationParameters generateParams(SecureRandom random);

    void importKey(org.bouncycastle.crypto.CipherParameters keyData);

    org.bouncycastle.crypto.CipherParameters exportKey();
}
