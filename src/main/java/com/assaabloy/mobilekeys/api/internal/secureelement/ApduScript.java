package com.assaabloy.mobilekeys.api.internal.secureelement;

import com.assaabloy.seos.access.apdu.ApduCommand;

import java.util.ArrayList;
import java.util.List;

/**
 * APDUs to run on the credential applet in one go, as the TSM sends them.
 */
public final class ApduScript {
    public final List<ApduCommand> commands = new ArrayList<>();
}
