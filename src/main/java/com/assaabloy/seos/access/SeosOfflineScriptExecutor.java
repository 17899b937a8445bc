package com.assaabloy.seos.access;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends the APDUs of a script prepared elsewhere (by the TSM) to the Seos applet, one by one, as they are.
 */
public final class SeosOfflineScriptExecutor {

    private final SecureElementConnection connection;

    public SeosOfflineScriptExecutor(SecureElementConnection connection) {
        this.connection = connection;
    }

    public List<ApduResult> execute(List<ApduCommand> commands) throws IOException {
        List<ApduResult> results = new ArrayList<>();
        for (ApduCommand command : commands) {
            results.add(connection.send(command));
        }
        return results;
    }
}
