package com.assaabloy.mobilekeys.api;

public final class EndpointSetupConfiguration {

    private EndpointSetupConfiguration() {
    }

    public static final class Builder {
        public EndpointSetupConfiguration build() {
            return new EndpointSetupConfiguration();
        }
    }
}
