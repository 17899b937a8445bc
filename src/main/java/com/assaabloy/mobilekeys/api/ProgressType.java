package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.endpointApi.dto.SeosCommandType;

public enum ProgressType {
    ISSUE, REVOKE, UPDATE, UNINSTALL, POLL;

    public static ProgressType fromCommandType(SeosCommandType commandType) {
        return valueOf(commandType.name());
    }
}
