package crypto.keys;

import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;

import java.security.SecureRandom;

/**
 * An elliptic-curve key on the SEC named curve of its size (prime field for types 11 and 12, binary otherwise).
 */
public abstract class ConnectionFactory extends AbstractKey {

    public ConnectionFactory(byte type, short size) {
        this.type = type;
        this.length = size;
    }

    public boolean isConfigured() {
        return createDomain(this.type, this.length) != null;
    }

    public ECDomainParameters domainParams() {
        return createDomain(this.type, this.length);
    }

    @Override
    public KeyGenerationParameters generateParams(SecureRandom random) {
        return new ECKeyGenerationParameters(domainParams(), random);
    }

    public static ECDomainParameters createDomain(byte type, short size) {
        String name = (type == 11 || type == 12 ? "secp" : "sect") + size + "r1";
        X9ECParameters curve = SECNamedCurves.getByName(name);
        if (curve == null) {
            throw new framework.CryptoException((short) 1);
        }
        return new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(), curve.getH());
    }
}
