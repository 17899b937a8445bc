/*
 * Lists the operations a secure session offers: wrapping commands and verifying secured responses,
 * decrypting, protecting KEK-protected commands, resetting state and reporting the session keys.
 */
package com.assaabloy.seos.access.internal.securechannel;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.commands.KekProtected;
import com.assaabloy.seos.access.crypto.SessionEstablishmentResult;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;

public interface SecureSessionWriter {

    void reset();

    void setKeyPair(SymmetricKeyPair newSymmetricKeyPair);

    void protect(KekProtected command);

    TagList wrapCommand(ApduCommand command, byte[] data);

    SessionEstablishmentResult getResult();

    void verifyResponse(TagList keyVerifier, StatusWord statusWord);

    byte[] decrypt(byte[] cryptogram);
}
