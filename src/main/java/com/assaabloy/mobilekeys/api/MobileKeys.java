package com.assaabloy.mobilekeys.api;

import java.util.List;

public interface MobileKeys {
    boolean isEndpointSetupComplete();

    List<MobileKey> listMobileKeys() throws MobileKeysException;

    void endpointSetup(MobileKeysCallback callback, String invitationCode, EndpointSetupConfiguration configuration);

    void endpointUpdate(MobileKeysCallback callback);

    void unregisterEndpoint(MobileKeysCallback callback);
}
