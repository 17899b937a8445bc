package com.assaabloy.seos.access;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.auth.PrivacyKeyset;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.internal.securechannel.AuthRandoms;
import com.assaabloy.seos.access.internal.securechannel.AuthenticationTemplate;
import com.assaabloy.seos.access.internal.securechannel.CryptogramHelper;
import com.assaabloy.seos.access.internal.securechannel.SecureMessagingSession;
import com.assaabloy.seos.access.util.SeosException;

import java.util.Arrays;

/**
 * Opens sessions with the Seos applet, which the caller has selected on the connection: selects an ADF, then
 * authenticates mutually with two GENERAL AUTHENTICATE steps and keeps the secure messaging keys they give.
 * Step 1 sends RND.IFD (tag 81) and receives RND.ICC; step 2 sends the cryptogram of RND.IFD, RND.ICC and K.IFD
 * (tag 82) and receives that of RND.ICC, RND.IFD and K.ICC. P1 is the algorithm id, P2 the key number.
 */
public final class SeosConnection {

    public static final int INS_GENERAL_AUTHENTICATE = 0x87;

    private final SecureElementConnection connection;

    public SeosConnection(SecureElementConnection connection) {
        this.connection = connection;
    }

    public Session establishSession(SessionParameters parameters) {
        ApduResult selected = connection.send(parameters.selection().toApdu());
        if (!selected.isValidStatus()) {
            throw new SessionException("Selection failed: " + selected.status().toHexString());
        }
        SelectionResult selection = SelectionResult.parse(selected.data());
        PrivacyKeyset keyset = parameters.privacyKeyset();
        SymmetricKeyPair keys = keyset.keys();
        if (keys == null) {
            return new AdfSession(connection, selection, null);
        }
        try {
            return new AdfSession(connection, selection, authenticate(keyset, keys));
        } catch (SeosException e) {
            throw new SessionException("Authentication failed", e);
        }
    }

    private SecureMessagingSession authenticate(PrivacyKeyset keyset, SymmetricKeyPair keys) {
        byte[] rndIfd = CryptogramHelper.fixedOrRandom8(false);
        byte[] challenge = generalAuthenticate(keyset, keys,
            new AuthenticationTemplate(AuthenticationTemplate.CHALLENGE_TAG, rndIfd).toBytes());
        byte[] rndIcc = AuthenticationTemplate.parse(challenge).getValue(AuthenticationTemplate.CHALLENGE_TAG);

        byte[] kIfd = CryptogramHelper.fixedOrRandom16(false);
        byte[] answer = generalAuthenticate(keyset, keys,
            CryptogramHelper.buildCryptogram(keys, rndIfd, rndIcc, kIfd).toBytes());
        byte[] response = CryptogramHelper.verifyCryptogram(answer, keys, rndIcc, rndIfd);
        byte[] kIcc = Arrays.copyOfRange(response, 16, 32);

        return SecureMessagingSession.create(keys.encryptionAlgorithm(), HashAlgorithm.SHA_256,
            new AuthRandoms(rndIfd, rndIcc, kIfd, kIcc));
    }

    private byte[] generalAuthenticate(PrivacyKeyset keyset, SymmetricKeyPair keys, byte[] template) {
        ApduResult result = connection.send(new ApduCommand(0x00, INS_GENERAL_AUTHENTICATE,
            keys.encryptionAlgorithm().algorithmId(), keyset.keyNumber().number(), template, 0));
        if (!result.isValidStatus()) {
            throw new SeosException("GENERAL AUTHENTICATE refused: " + result.status().toHexString());
        }
        return result.data();
    }
}
