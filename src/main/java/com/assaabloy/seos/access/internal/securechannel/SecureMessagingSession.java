/*
 * Runs a secure messaging session. create derives encryption and MAC keys and a starting counter
 * from the exchanged randoms and nonces. wrapCommand encrypts and MACs outgoing command data, and
 * verifyResponse checks the MAC and secured status word of a reply. Both share a counter whose
 * last 8 bytes advance before every MAC, by a step that depends on the previous channel state, so
 * calls must follow the message order. reset restores the starting counter and state, and an
 * optional second key pair is used only by protect and is reported by getResult.
 */
package com.assaabloy.seos.access.internal.securechannel;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.commands.KekProtected;
import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.crypto.KeyDerivationResult;
import com.assaabloy.seos.access.crypto.SessionEstablishmentResult;
import com.assaabloy.seos.access.crypto.SymmetricKey;
import com.assaabloy.seos.access.crypto.SymmetricKeyBc;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.internal.util.HexUtils;
import com.assaabloy.seos.access.util.SeosException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.slf4j.LoggerFactory;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.paddings.BlockCipherPadding;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;

public final class SecureMessagingSession extends SecureSessionBase {

    /**
     * Padding scheme that padToBlock uses to fill each MAC input part to a whole block.
     */
    private final BlockCipherPadding random;
    /**
     * Kept unchanged so reset and getResult still see the starting counter after counter has moved
     * on.
     */
    private byte[] initialCounter;
    private byte[] counter;
    private ChannelState state;

    static {
        LoggerFactory.getLogger(SecureMessagingSession.class);
    }

    private static final byte[] kdfPrefix = HexUtils.toBytes("000000");
    private final EncryptionAlgorithm algorithm;
    private SymmetricKeyPair keyPair;

    public SecureMessagingSession(EncryptionAlgorithm algorithm, SymmetricKey encryptionKey, SymmetricKey macKey, SymmetricKey codIdentityEncKey, SymmetricKey codIdentityMacKey, byte[] initialCounter) {
        // The base class receives an all-zero block of the cipher's block size as its IV, so
        // encryption and decryption use that IV rather than the counter.
        super(encryptionKey, macKey, new byte[algorithm.blockSize()]);
        this.state = ChannelState.INITIALIZED;

        this.random = new ISO7816d4Padding();
        this.algorithm = algorithm;
        this.initialCounter = ArrayUtils.copy(initialCounter);
        this.counter = ArrayUtils.copy(initialCounter);
        // The second pair is kept only when both keys are given; otherwise keyPair stays null
        // until setKeyPair supplies one.
        if (codIdentityEncKey != null && codIdentityMacKey != null) {
            this.keyPair = new SymmetricKeyPair(codIdentityEncKey, codIdentityMacKey);
        }

    }

    /**
     * Gives the counter step for the next message. From INITIALIZED the step is 1 for a command
     * and 2 for a response. After that, a change of state steps by 1 and a repeat of the same
     * state steps by 2. Example: command, response, response gives steps 1, 1, 2.
     */
    private int counterIncrement(ChannelState nextState) {
        if (nextState == ChannelState.INITIALIZED) {
            throw new IllegalArgumentException("Can't go to INITIALIZED state");
        }
        if (this.state == ChannelState.INITIALIZED) {
            return nextState == ChannelState.RESPONSE ? 2 : 1;
        }
        return this.state == nextState ? 2 : 1;
    }


    public static SecureMessagingSession create(EncryptionAlgorithm alg, HashAlgorithm hashAlgorithm, AuthRandoms message) {
        // Hash output is gathered until it covers two keys. With a 16-byte key that is 32 bytes,
        // which takes two SHA-1 rounds (40 bytes) or one SHA-256 round.
        final int digestSize = alg.keySize() << 1;
        FluentOutputStream fos = new FluentOutputStream();
        byte idx = 1;
        while (fos.size() < digestSize) {
            // Each round hashes the prefix, the round index, both nonces cut or zero-padded to
            // half a key, the algorithm id twice and both randoms; only the index changes between
            // rounds.
            byte[] input = new FluentOutputStream().write(kdfPrefix).write(idx++)
                    .write(Arrays.copyOf(Arrays.copyOf(message.nonceThird, message.nonceThird.length), (alg.keySize() / 2)))
                    .write(Arrays.copyOf(Arrays.copyOf(message.nonceFourth, message.nonceFourth.length), (alg.keySize() / 2)))
                    .write(alg.algorithmId()).write(alg.algorithmId())
                    .write(Arrays.copyOf(message.randomIcc, message.randomIcc.length))
                    .write(Arrays.copyOf(message.randomIfd, message.randomIfd.length))
                    .toByteArray();

            // A new digest is made for each round so no state carries over; an unsupported hash
            // algorithm throws SeosException before anything is hashed.
            Digest engine = null;
            switch (hashAlgorithm) {
                case SHA_1:
                    engine = new SHA1Digest();
                    break;
                case SHA_256:
                    engine = new SHA256Digest();
                    break;
                default:
                    throw new SeosException("Hash algorithm not supported: " + hashAlgorithm);
            }

            engine.update(input, 0, input.length);
            byte[] output = new byte[engine.getDigestSize()];
            engine.doFinal(output, 0);

            fos.write(output);
        }

        byte[] gmkd = fos.toByteArray();

        // The encryption and MAC keys always take bytes 0-15 and 16-31, whatever the key size.
        SymmetricKey enc = new SymmetricKeyBc(alg, Arrays.copyOfRange(gmkd, 0, 16));
        SymmetricKey mac = new SymmetricKeyBc(alg, Arrays.copyOfRange(gmkd, 16, 32));
        KeyDerivationResult keys = new KeyDerivationResult(enc, mac);

        byte[] d = Arrays.copyOf(message.randomIfd, message.randomIfd.length);
        byte[] c = Arrays.copyOf(message.randomIcc, message.randomIcc.length);
        int blockSize = alg.blockSize();
        // The starting counter is the first half-block of randomIcc followed by the first
        // half-block of randomIfd, each zero-padded if shorter.
        byte[] initialCounter = new FluentOutputStream()
                .write(Arrays.copyOf(c, blockSize / 2))
                .write(Arrays.copyOf(d, blockSize / 2))
                .toByteArray();

        return new SecureMessagingSession(alg, keys.encryptionKey(), keys.macKey(), initialCounter);
    }

    @Override
    public final void reset() {
        // Copies the saved counter so later increments leave initialCounter untouched.
        this.counter = ArrayUtils.copy(this.initialCounter);
        this.state = ChannelState.INITIALIZED;
    }

    private SecureMessagingSession(EncryptionAlgorithm alg,
                                   SymmetricKey encKey,
                                   SymmetricKey macKey,
                                   byte[] initialCounter) {

        this(alg, encKey, macKey, null, null, initialCounter);
    }

    /**
     * Appends ISO 7816-4 padding (0x80 then zero bytes) up to the next block boundary. A length
     * already on a boundary, including empty input, gains a full block. With 16-byte blocks, 20
     * bytes get 12 padding bytes and 16 bytes get 16.
     */
    private byte[] padToBlock(byte[] data) {
        byte[] b = null;

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bos.write(data, 0, data.length);
            int l = this.algorithm.blockSize();
            if (data.length % this.algorithm.blockSize() != 0) {
                l -= data.length % this.algorithm.blockSize();
            }

            byte[] pad = new byte[l];
            this.random.addPadding(pad, 0);
            bos.write(pad, 0, pad.length);
            b = bos.toByteArray();
            return b;
        } catch (Throwable t) {
            throw t;
        }
    }

    @Override
    public final void setKeyPair(SymmetricKeyPair keyPair) {
        // A null argument is ignored, so this method never clears an existing pair.
        if (keyPair != null) {
            this.keyPair = keyPair;
        }
    }

    @Override
    public final SessionEstablishmentResult getResult() {
        // Both identity keys are null when no pair has been set.
        SymmetricKey codEncryptionKey = this.keyPair != null ? this.keyPair.encryptionKey() : null;
        SymmetricKey codMacKey = this.keyPair != null ? this.keyPair.macKey() : null;
        return new SessionEstablishmentResult(this.algorithm, new KeyDerivationResult(getEncryptionKey(), getMacKey(), codEncryptionKey, codMacKey), this.initialCounter);
    }

    /**
     * Treats the last 8 counter bytes as a big-endian long and adds delta in place. The leading
     * bytes never change, a carry past the top of the long wraps within those 8 bytes, and a
     * counter shorter than 8 bytes fails.
     */
    private void incrementCounter(int delta) {
        int offset = this.counter.length - 8;
        long counter = ByteBuffer.wrap(Arrays.copyOfRange(this.counter, offset, offset + 8)).getLong();
        counter += delta;
        byte[] arr = ByteBuffer.allocate(8).putLong(counter).array();
        System.arraycopy(arr, 0, this.counter, offset, arr.length);
    }

    @Override
    public final void verifyResponse(TagList keyVerifier, StatusWord expectedSw) {
        byte[] secureMessagingMac = ArrayUtils.copy(keyVerifier.findTag(TagList.TagType.MAC).value);
        byte[] data = keyVerifier.toBytes();
        ChannelState nextState = ChannelState.RESPONSE;
        // Counter and state advance before the MAC is checked, so a failed check still uses up a
        // counter step.
        incrementCounter(counterIncrement(nextState));
        this.state = nextState;
        byte[] macInput = new FluentOutputStream()
                .write(this.counter)
                .write(padToBlock(data))
                .toByteArray();
        byte[] calculateMac = null;

        byte[] cmacResult = cmac(macInput);
        if (cmacResult != null) {
            // Only the first 8 bytes of the CMAC are compared; a null CMAC passes null to
            // MacValidator.
            calculateMac = Arrays.copyOf(cmacResult, 8);
        }

        MacValidator.verifyMac(calculateMac, secureMessagingMac);

        TaggedValue statusWordValue = keyVerifier.findTag(TagList.TagType.STATUS_WORD);
        StatusWord actualSw = null;
        if (statusWordValue != null) {
            actualSw = StatusWord.parse(ArrayUtils.copy(statusWordValue.value));
        }

        // A missing status word tag counts as a mismatch, and the exception message shows both
        // values.
        if (actualSw == null || !actualSw.equals(expectedSw)) {
            throw new SeosException("Secured status word does not match plain SW, secured: "
                    + (actualSw != null ? actualSw.toHexString() : "null")
                    + ", plain: " + expectedSw.toHexString());
        }
    }

    @Override
    public final void protect(KekProtected command) {
        // Without a key pair, the command is left untouched.
        boolean useBleKp = this.keyPair != null;
        if (useBleKp) {
            command.protect(this.keyPair);
        }
    }



    @Override
    public final TagList wrapCommand(ApduCommand command, byte[] data) {
        TaggedValue cryptogram = TaggedValue.withValue(TagList.TagType.CRYPTOGRAM, encrypt(data));
        // The empty Le element still adds its tag and a length of zero to the MAC input.
        TaggedValue le = TaggedValue.empty(TagList.TagType.LENGTH_EXPECTED);
        byte[] bdo = new FluentOutputStream()
                .write(cryptogram.encode())
                .write(le.encode()).toByteArray();
        byte[] header = command.getHeader();
        ChannelState nextState = ChannelState.COMMAND;
        incrementCounter(counterIncrement(nextState));
        this.state = nextState;
        // The MAC covers the counter, the padded command header, and the padded encoded cryptogram
        // and Le, with each part padded separately; it is then cut to 8 bytes.
        byte[] cmacResult = cmac(new FluentOutputStream()
                .write(this.counter)
                .write(padToBlock(header))
                .write(padToBlock(bdo))
                .toByteArray());
        TaggedValue mac = new TaggedValue(TagList.TagType.MAC,
                cmacResult != null ? Arrays.copyOf(cmacResult, 8) : null);

        HexUtils.toHex(data);

        // Elements are ordered cryptogram, Le, MAC.
        return new TagList(new TaggedValue[] {cryptogram, le, mac});
    }

    /**
     * Records the kind of the last message handled; counterIncrement compares against it.
     */
    public enum ChannelState {
        INITIALIZED,
        COMMAND,
        RESPONSE
    }
}
