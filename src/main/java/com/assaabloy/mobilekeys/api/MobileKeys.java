package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.Select;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.auth.GenesisPrivacyKeyset;

import java.util.List;

public interface MobileKeys {
    /** The session in which the SDK reads and changes the credential applet: the empty Seos ADF, genesis keys. */
    SessionParameters ADMIN_SESSION_PARAMS = new SessionParameters.Builder()
        .setSelection(Select.selectEmptySeos())
        .setPrivacyKeyset(new GenesisPrivacyKeyset())
        .build();

    boolean isEndpointSetupComplete();

    List<MobileKey> listMobileKeys() throws MobileKeysException;

    void endpointSetup(MobileKeysCallback callback, String invitationCode, EndpointSetupConfiguration configuration);

    void endpointUpdate(MobileKeysCallback callback);

    void unregisterEndpoint(MobileKeysCallback callback);

    ReaderSession openReaderSession() throws MobileKeysException;

    void scheduleReadback();
}
