// Part of the TSM stand-in (ASSA ABLOY's backend can't be had): what the TSM does to the Seos applet at endpoint
// setup, as the project's own Seos host code does it. Over the client's secure element (each APDU travels to the
// phone in an AKE batch) it opens a session on the empty Seos with the genesis keyset, writes the endpoint
// parameters and the session configuration object, and creates the key's ADF with its metadata.
package com.assaabloy.tsm;

import com.assaabloy.mobilekeys.api.internal.EndpointInfoImpl;
import com.assaabloy.mobilekeys.api.internal.SessionConfig;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.tsm.Environment;
import com.assaabloy.seos.access.Select;
import com.assaabloy.seos.access.SeosConnection;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.auth.GenesisPrivacyKeyset;
import com.assaabloy.seos.access.commands.AdfCreation;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.commands.SeosObjects;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SeosTag;
import com.assaabloy.seos.access.domain.WritableSeosObjectBase;

import java.nio.charset.StandardCharsets;

final class SeosProvisioning {

    private SeosProvisioning() {
    }

    // lastCommandFollows runs before the last APDU: the phone may end its secure element session after it.
    static void provision(SecureElementConnection phone, TsmStandIn.Invitation invitation, String serverUrl,
            Runnable lastCommandFollows) {
        Session session = new SeosConnection(phone).establishSession(new SessionParameters.Builder()
            .setSelection(Select.selectEmptySeos()).setPrivacyKeyset(new GenesisPrivacyKeyset()).build());
        try {
            check(session.execute(Commands.putSeosObject(
                new SeosData(SeosObjects.ENDPOINT_PARAMETERS.tag(), EndpointInfoImpl.endpointParameters(invitation.seosId)))));
            check(session.execute(Commands.putSeosObject(new SeosData(SessionConfig.OBJECT_TAG,
                new SessionConfig(Environment.CUSTOM_ENVIRONMENT_CODE, serverUrl).toBytes()))));
            // The key's metadata is its card number as text (MobileKey reads it so).
            lastCommandFollows.run();
            check(session.execute(AdfCreation.createAdf(new Oid(invitation.oid),
                new SeosData(SeosObjects.METADATA.tag(), invitation.cardNumber.getBytes(StandardCharsets.UTF_8)))));
        } finally {
            session.close();
        }
    }

    private static void check(CommandResult result) {
        if (!StatusWord.NO_ERROR.equals(result.statusWord())) {
            throw new IllegalStateException("The Seos applet refused: " + result.statusWord());
        }
    }

    // One object as the TSM writes it.
    private static final class SeosData extends WritableSeosObjectBase {
        SeosData(SeosTag tag, byte[] data) {
            super(tag, data, true, null);
        }
    }
}
