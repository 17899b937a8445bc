package com.assaabloy.seos.access;

import com.assaabloy.seos.access.auth.PrivacyKeyset;

/**
 * What a session selects and the keyset it authenticates with.
 */
public final class SessionParameters {

    private final Select selection;
    private final PrivacyKeyset privacyKeyset;

    private SessionParameters(Select selection, PrivacyKeyset privacyKeyset) {
        this.selection = selection;
        this.privacyKeyset = privacyKeyset;
    }

    public Select selection() {
        return selection;
    }

    public PrivacyKeyset privacyKeyset() {
        return privacyKeyset;
    }

    public static final class Builder {
        private Select selection = Select.selectEmptySeos();
        private PrivacyKeyset privacyKeyset;

        public Builder setSelection(Select selection) {
            this.selection = selection;
            return this;
        }

        public Builder setPrivacyKeyset(PrivacyKeyset privacyKeyset) {
            this.privacyKeyset = privacyKeyset;
            return this;
        }

        public SessionParameters build() {
            if (privacyKeyset == null) {
                throw new IllegalStateException("A session needs a privacy keyset");
            }
            return new SessionParameters(selection, privacyKeyset);
        }
    }
}
