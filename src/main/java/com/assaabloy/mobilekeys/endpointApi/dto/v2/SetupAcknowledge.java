package com.assaabloy.mobilekeys.endpointApi.dto.v2;

import com.assaabloy.mobilekeys.endpointApi.dto.CommandStatus;

import java.util.List;

public class SetupAcknowledge {
    private String invitationCode;
    private CommandStatus commandStatus;
    private List<String> responseApdus;

    public SetupAcknowledge withCommandStatus(CommandStatus commandStatus) {
        this.commandStatus = commandStatus;
        return this;
    }

    public void setInvitationCode(String invitationCode) {
        this.invitationCode = invitationCode;
    }

    public void setCommandStatus(CommandStatus commandStatus) {
        this.commandStatus = commandStatus;
    }

    public void setResponseApdus(List<String> responseApdus) {
        this.responseApdus = responseApdus;
    }

    public String getInvitationCode() {
        return invitationCode;
    }

    public CommandStatus getCommandStatus() {
        return commandStatus;
    }

    public List<String> getResponseApdus() {
        return responseApdus;
    }
}
