package com.assaabloy.mobilekeys.api.session;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;

/**
 * A session with the credential applet on behalf of a reader: the reader's APDUs go to the applet as they are.
 */
public interface ReaderSession {

    boolean isSessionOpen();

    ApduResult process(ApduCommand command);

    void close();
}
