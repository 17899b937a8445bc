package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.api.hce.NfcConfiguration;

public final class ApiConfiguration {
    private final String applicationId;
    private final String applicationDescription;
    private final NfcConfiguration nfcParameters;

    private ApiConfiguration(String applicationId, String applicationDescription, NfcConfiguration nfcParameters) {
        this.applicationId = applicationId;
        this.applicationDescription = applicationDescription;
        this.nfcParameters = nfcParameters;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getApplicationDescription() {
        return applicationDescription;
    }

    // Notifications name the app by its id.
    public String appIdForNotification() {
        return applicationId;
    }

    public NfcConfiguration getNfcParameters() {
        return nfcParameters;
    }

    public static final class Builder {
        private String applicationId;
        private String applicationDescription;
        private NfcConfiguration nfcParameters = new NfcConfiguration.Builder().build();

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setApplicationDescription(String applicationDescription) {
            this.applicationDescription = applicationDescription;
            return this;
        }

        public Builder setNfcParameters(NfcConfiguration nfcParameters) {
            this.nfcParameters = nfcParameters;
            return this;
        }

        public ApiConfiguration build() {
            return new ApiConfiguration(applicationId, applicationDescription, nfcParameters);
        }
    }
}
