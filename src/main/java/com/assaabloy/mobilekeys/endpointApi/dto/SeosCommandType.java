package com.assaabloy.mobilekeys.endpointApi.dto;

public enum SeosCommandType {
    ISSUE, REVOKE, UPDATE, UNINSTALL, POLL
}
