package com.assaabloy.mobilekeys.endpointApi.dto;

import java.util.List;

// A batch of hex APDUs for the Seos applet; keepSession leaves the secure element session open for the next batch.
public class AkeCommand extends SetupCommand {
    private List<String> commands;
    private boolean keepSession;

    public AkeCommand() {
        super(SetupCommandType.AKE);
    }

    public AkeCommand(String commandId, List<String> commands, boolean keepSession) {
        this();
        setCommandId(commandId);
        this.commands = commands;
        this.keepSession = keepSession;
    }

    public List<String> getCommands() {
        return commands;
    }

    public boolean isKeepSession() {
        return keepSession;
    }
}
