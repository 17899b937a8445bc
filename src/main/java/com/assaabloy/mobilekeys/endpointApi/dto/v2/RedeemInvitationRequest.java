package com.assaabloy.mobilekeys.endpointApi.dto.v2;

import com.assaabloy.mobilekeys.endpointApi.dto.EndpointApiProperty;

import java.util.Map;

public class RedeemInvitationRequest {
    private String invitationCode;
    private Map<EndpointApiProperty, String> properties;

    public void setInvitationCode(String invitationCode) {
        this.invitationCode = invitationCode;
    }

    public void setProperties(Map<EndpointApiProperty, String> properties) {
        this.properties = properties;
    }

    public String getInvitationCode() {
        return invitationCode;
    }

    public Map<EndpointApiProperty, String> getProperties() {
        return properties;
    }
}
