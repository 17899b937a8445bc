package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.api.session.ReaderSession;

import java.util.List;

public interface MobileKeys {
    boolean isEndpointSetupComplete();

    List<MobileKey> listMobileKeys() throws MobileKeysException;

    void endpointSetup(MobileKeysCallback callback, String invitationCode, EndpointSetupConfiguration configuration);

    void endpointUpdate(MobileKeysCallback callback);

    void unregisterEndpoint(MobileKeysCallback callback);

    ReaderSession openReaderSession() throws MobileKeysException;

    void scheduleReadback();
}
