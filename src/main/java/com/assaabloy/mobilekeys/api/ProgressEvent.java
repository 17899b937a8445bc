package com.assaabloy.mobilekeys.api;

public class ProgressEvent {
    private final ProgressType progressType;

    public ProgressEvent(ProgressType progressType) {
        this.progressType = progressType;
    }

    public ProgressType getProgressType() {
        return progressType;
    }
}
