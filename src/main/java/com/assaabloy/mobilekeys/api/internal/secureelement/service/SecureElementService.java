package com.assaabloy.mobilekeys.api.internal.secureelement.service;

import com.assaabloy.mobilekeys.api.internal.secureelement.ApduScript;
import com.assaabloy.mobilekeys.api.internal.secureelement.ApduScriptResult;
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;

/**
 * What the TSM client asks of the secure element: run its APDU batches, uninstall.
 */
public interface SecureElementService {

    ApduScriptResult executeScript(ApduScript script);

    SecureElementConnection.UninstallResult uninstall(AsynchronousUninstallParameters parameters);
}
