package com.assaabloy.mobilekeys.api.analytics;

/** What an AuthorizationProvider hands back. */
public class AuthorizationResponse {
}
