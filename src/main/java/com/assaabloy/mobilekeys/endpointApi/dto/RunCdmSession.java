package com.assaabloy.mobilekeys.endpointApi.dto;

public class RunCdmSession extends SetupCommand {
    public RunCdmSession() {
        super(SetupCommandType.CDM);
    }
}
