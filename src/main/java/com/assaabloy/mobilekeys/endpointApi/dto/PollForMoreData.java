package com.assaabloy.mobilekeys.endpointApi.dto;

public class PollForMoreData extends SetupCommand {
    private int pollIntervalMillis;

    public PollForMoreData() {
        super(SetupCommandType.POLL);
    }

    public int getPollIntervalMillis() {
        return pollIntervalMillis;
    }
}
