/*
 * Groups the endpoint description, preference store, API configuration and secure element session
 * manager into one holder whose fields are final, so the four can be passed together. The first
 * three are public; the session manager is package-visible.
 */
package com.assaabloy.mobilekeys.api.internal.commands;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.internal.credentials.PreferenceStore;
import com.assaabloy.mobilekeys.api.internal.session.SeosSessionManager;

public final class EndpointBundle {

    public final EndpointInfo endpointInfo;
    public final PreferenceStore preferenceStore;
    public final ApiConfiguration apiConfiguration;
    /**
     * Package-private, so only classes in this commands package can reach the session manager
     * through a bundle.
     */
    final SeosSessionManager secureElementService;

    public EndpointBundle(EndpointInfo endpointInfo, PreferenceStore preferenceStore,
        ApiConfiguration apiConfiguration, SeosSessionManager secureElementService) {
        this.endpointInfo = endpointInfo;
        this.preferenceStore = preferenceStore;
        this.apiConfiguration = apiConfiguration;
        this.secureElementService = secureElementService;
    }

}
