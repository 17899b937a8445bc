package crypto.keys;

import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.generators.DSAParametersGenerator;
import org.bouncycastle.crypto.params.DSAKeyGenerationParameters;

import java.security.SecureRandom;

/**
 * DSA key parameters.
 */
public final class BleConnection {

    private BleConnection() {
    }

    public static KeyGenerationParameters generateParams(short size, SecureRandom random) {
        DSAParametersGenerator generator = new DSAParametersGenerator();
        generator.init(size, 80, random);
        return new DSAKeyGenerationParameters(random, generator.generateParameters());
    }
}
