package com.assaabloy.mobilekeys.api.internal;

import com.assaabloy.mobilekeys.api.internal.commands.InternalEnvironment;

// Where the SDK's services are: the TSM the SDK talks to.
public final class EndpointConfig {
    private EndpointConfig() {
    }

    public static String baseUrl() {
        return InternalEnvironment.DEFAULT.url();
    }
}
