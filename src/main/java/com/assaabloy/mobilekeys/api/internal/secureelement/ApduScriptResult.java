package com.assaabloy.mobilekeys.api.internal.secureelement;

import com.assaabloy.seos.access.apdu.ApduResult;

import java.util.List;

/**
 * The answers to an {@link ApduScript}, in order.
 */
public final class ApduScriptResult {
    public final List<ApduResult> results;

    public ApduScriptResult(List<ApduResult> results) {
        this.results = results;
    }
}
