/*
 * Builds and checks encrypt-then-MAC cryptograms under a key pair. buildCryptogram joins three
 * data blocks, encrypts them with a zero IV of one cipher block, appends the first 8 bytes of the
 * CMAC over the ciphertext and wraps the result in a response-tag template. The verify methods
 * parse the template, require the response tag and check the truncated MAC before decrypting. They
 * then compare the first two 8-byte plaintext blocks, either against expected bytes or against a
 * header derived from a counter. The two generators return fixed bytes for tests or fresh
 * SecureRandom bytes.
 */
package com.assaabloy.seos.access.internal.securechannel;

import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.SeosTag;
import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.internal.util.HexUtils;
import com.assaabloy.seos.access.util.InvalidCounterException;
import com.assaabloy.seos.access.util.SeosException;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Utility class for auxiliary crypto operations
 * for constructing and verifying cryptogram packages.
 */
public final class CryptogramHelper {
    private static final byte[] fixedBytesA = HexUtils.toBytes("");

    private static final byte[] fixedBytesB = HexUtils.toBytes("");

    /**
     * In test mode this returns fixedBytesB through ArrayUtils.copy; otherwise it returns eight
     * bytes from a new SecureRandom.
     */
    public static byte[] fixedOrRandom8(boolean fixedForTest) {
        if (fixedForTest) {
            return ArrayUtils.copy(fixedBytesB);
        }
        byte[] bytes = new byte[8];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    public static AuthenticationTemplate buildCryptogram(
        SymmetricKeyPair keyPair,
        byte[] dataBlock1,
        byte[] dataBlock2,
        byte[] dataBlock3) {
        byte[] payload = new FluentOutputStream()
            .write(dataBlock1)
            .write(dataBlock2)
            .write(dataBlock3)
            .toByteArray();

        // The IV is a zero-filled array the size of the cipher block, and decryptAndVerify builds
        // the same IV for the reverse step.
        byte[] encrypted = keyPair.encryptionKey()
            .encrypt(
                payload,
                new byte[keyPair.encryptionAlgorithm().blockSize()],
                false
            );

        byte[] mac = keyPair.macKey().cmac(encrypted);
        // Only the first 8 bytes of the CMAC are appended; decryptAndVerify compares the
        // response's last 8 bytes with the same truncation.
        byte[] macBytes = mac != null ? Arrays.copyOf(mac, 8) : null;

        byte[] encryptedWithMac = new FluentOutputStream()
            .write(encrypted)
            .write(macBytes)
            .toByteArray();

        return new AuthenticationTemplate(AuthenticationTemplate.RESPONSE_TAG, encryptedWithMac);
    }

    public static byte[] verifyCryptogram(
        byte[] encryptedResponse,
        SymmetricKeyPair keyPair,
        byte[] expectedDataBlock1,
        byte[] expectedDataBlock2) {
        byte[] response = decryptAndVerify(encryptedResponse, keyPair);

        // Block 1 is plaintext bytes 0 to 7 and block 2 is bytes 8 to 15. Because copyOfRange
        // zero-pads, an 8-byte plaintext gives a block 2 of eight zeros, while fewer than 8 bytes
        // makes the block 2 copy throw.
        byte[] dataBlock1 = Arrays.copyOfRange(response, 0, 8);
        if (!Arrays.equals(dataBlock1, expectedDataBlock1)) {
            throw new SeosException("Cryptogram data validation failed: ".concat(""));
        }

        byte[] dataBlock2 = Arrays.copyOfRange(response, 8, 16);
        if (!Arrays.equals(dataBlock2, expectedDataBlock2)) {
            throw new SeosException("Cryptogram data validation failed: ".concat(""));
        }
        return response;
    }

    public static void verifyCounter(
        SymmetricKeyPair keyPair,
        byte[] cryptogram,
        short expectedCounter,
        String cryptogramTypeForLog) {
        // The expected counter's header is checked first. Only on a mismatch is the block read as
        // a counter, to tell a wrong counter apart from bad data.
        byte[] expectedCounterEncrypted = ArrayUtils.copy(
            KeyMaterialDeriver.derive(keyPair, expectedCounter).header
        );
        if (!Arrays.equals(cryptogram, expectedCounterEncrypted)) {
            // ByteBuffer reads big-endian, so 0x00 0x05 gives 5. If the header derived for 5
            // matches, InvalidCounterException reports 5; otherwise the data is rejected. Fewer
            // than two bytes makes getShort throw.
            short recivedCounter = ByteBuffer.wrap(cryptogram).getShort();
            byte[] receivedCounterEncrypted = ArrayUtils.copy(
                KeyMaterialDeriver.derive(keyPair, recivedCounter).header);
            if (!Arrays.equals(cryptogram, receivedCounterEncrypted)) {
                throw new SeosException("Cryptogram data validation failed: "
                    + cryptogramTypeForLog);
            }
            throw new InvalidCounterException(recivedCounter);
        }
    }

    private static byte[] decryptAndVerify(byte[] encryptedResponse, SymmetricKeyPair keyPair) {
        ResponseTemplate2 authTemplate = AuthenticationTemplate.parse(encryptedResponse);
        SeosTag responseTag = AuthenticationTemplate.RESPONSE_TAG;

        if (!authTemplate.containsTag(responseTag)) {
            throw new SeosException("Invalid response, expected response tag in the authentication template");
        }

        byte[] response = authTemplate.getValue(responseTag);

        // The MAC is checked before decryption, so altered data is never decrypted. A response
        // shorter than 8 bytes makes Arrays.copyOf throw NegativeArraySizeException.
        byte[] mac = keyPair.macKey().cmac(
            Arrays.copyOf(response, response.length - 8));
        byte[] macBytes = mac != null ? Arrays.copyOf(mac, 8) : null;

        MacValidator.verifyMac(
            macBytes,
            Arrays.copyOfRange(response, response.length - 8, response.length));

        return keyPair.encryptionKey().decrypt(
            Arrays.copyOf(response, response.length - 8),
            new byte[keyPair.encryptionAlgorithm().blockSize()],
            false);
    }

    public static byte[] fixedOrRandom16(boolean fixedForTest) {
        if (fixedForTest) {
            return ArrayUtils.copy(fixedBytesA);
        }
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    public static byte[] verifyWithCounter(
        byte[] encryptedResponse,
        SymmetricKeyPair keyPair,
        short expectedCounter,
        byte[] expectedDataBlock2) {
        byte[] response = decryptAndVerify(encryptedResponse, keyPair);

        byte[] dataBlock1 = Arrays.copyOfRange(response, 0, 8);
        // Here block 1 must equal the header for the expected counter rather than fixed bytes.
        verifyCounter(keyPair, dataBlock1, expectedCounter, "");

        byte[] dataBlock2 = Arrays.copyOfRange(response, 8, 16);
        if (!Arrays.equals(dataBlock2, expectedDataBlock2)) {
            throw new SeosException("Cryptogram data validation failed: ".concat(""));
        }
        return response;
    }
}
