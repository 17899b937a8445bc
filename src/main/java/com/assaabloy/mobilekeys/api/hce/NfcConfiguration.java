package com.assaabloy.mobilekeys.api.hce;

public final class NfcConfiguration {
    private final boolean attemptNfcWithScreenOff;

    private NfcConfiguration(boolean attemptNfcWithScreenOff) {
        this.attemptNfcWithScreenOff = attemptNfcWithScreenOff;
    }

    public boolean attemptNfcWithScreenOff() {
        return attemptNfcWithScreenOff;
    }

    public AttemptNfcPredicate attemptNfcPredicate() {
        return () -> true;
    }

    /** Whether NFC is tried for an opening; by default it is. */
    public interface AttemptNfcPredicate {
        boolean attemptNfc();
    }

    public static final class Builder {
        private boolean attemptNfcWithScreenOff;

        public Builder unsafe_setAttemptNfcWithScreenOff(boolean attempt) {
            this.attemptNfcWithScreenOff = attempt;
            return this;
        }

        public NfcConfiguration build() {
            return new NfcConfiguration(attemptNfcWithScreenOff);
        }
    }
}
