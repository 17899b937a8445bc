package com.assaabloy.mobilekeys.endpointApi.dto;

// A command of the endpoint setup; its JSON field "commandType" names the subclass (SetupCommandFactory).
public class SetupCommand {
    private SetupCommandType commandType;
    private String commandId;

    protected SetupCommand(SetupCommandType commandType) {
        this.commandType = commandType;
    }

    public SetupCommandType getCommandType() {
        return commandType;
    }

    public String getCommandId() {
        return commandId;
    }

    public void setCommandId(String commandId) {
        this.commandId = commandId;
    }
}
