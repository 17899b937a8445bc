package com.assaabloy.mobilekeys.endpointApi.dto;

import java.util.List;

// A command of endpoint update or unregister: an APDU script for the secure element, a poll or an uninstall.
public class SeosCommand {
    private SeosCommandType seosCommandType;
    private String commandId;
    private long pollIntervalMillis;
    private List<String> snmpApdus;

    public SeosCommand() {
    }

    public SeosCommand(SeosCommandType seosCommandType, String commandId, List<String> snmpApdus) {
        this.seosCommandType = seosCommandType;
        this.commandId = commandId;
        this.snmpApdus = snmpApdus;
    }

    public SeosCommandType getSeosCommandType() {
        return seosCommandType;
    }

    public String getCommandId() {
        return commandId;
    }

    public long getPollIntervalMillis() {
        return pollIntervalMillis;
    }

    public List<String> getSnmpApdus() {
        return snmpApdus;
    }
}
