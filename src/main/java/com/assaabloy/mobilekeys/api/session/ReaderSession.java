package com.assaabloy.mobilekeys.api.session;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;

/** A reader's session with the credential on the secure element: the reader's APDUs go in, the answers come out. */
public interface ReaderSession {
    ApduResult process(ApduCommand command);

    boolean isSessionOpen();

    void close();
}
