package com.assaabloy.mobilekeys.api.secureelement;

/**
 * What an uninstall that finishes later needs to report back: the poll reference and the acknowledgement.
 */
public final class AsynchronousUninstallParameters {

    private final String pollReference;
    private final String acknowledgement;

    public AsynchronousUninstallParameters(String pollReference, String acknowledgement) {
        this.pollReference = pollReference;
        this.acknowledgement = acknowledgement;
    }

    public String getPollReference() {
        return pollReference;
    }

    public String getAcknowledgement() {
        return acknowledgement;
    }
}
