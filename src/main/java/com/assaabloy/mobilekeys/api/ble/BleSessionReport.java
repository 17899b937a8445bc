package com.assaabloy.mobilekeys.api.ble;

import com.assaabloy.mobilekeys.api.ble.config.OpeningResponse;
import com.assaabloy.mobilekeys.api.ble.timer.LinkPacket;

import java.util.ArrayList;
import java.util.List;

/** The course of one reader session (connection, fragments, end) and the opening status it came to. */
public final class BleSessionReport {
    private final OpeningTriggerAction action;
    private final List<String> events = new ArrayList<>();
    private OpeningStatus openingStatus = OpeningStatus.READER_FAILURE;
    private boolean finished;

    public BleSessionReport(OpeningTriggerAction action) {
        this.action = action;
    }

    public void onConnect(int connectionCode) {
        logEvent("connected " + connectionCode);
    }

    public void onDisconnect(SessionState state) {
        logEvent("disconnected in " + state);
        finish(OpeningStatus.BLUETOOTH_COMMUNICATION_FAILED);
    }

    public void onClose() {
        logEvent("closed");
    }

    public void onClose(OpeningStatus status) {
        logEvent("closed with " + status);
        finish(status);
    }

    public void onTimeout(LinkPacket packet) {
        logEvent("timed out waiting for " + packet);
        finish(OpeningStatus.TIMED_OUT);
    }

    public void onEotReceived(OpeningResponse response) {
        logEvent("end of transfer " + response.status);
        finish(response.status);
    }

    public void sendingFragment(byte[] fragment) {
        logEvent("sent " + fragment.length + " bytes");
    }

    public void fragmentReceived(byte[] fragment) {
        logEvent("received " + fragment.length + " bytes");
    }

    public void logEvent(String event) {
        events.add(event);
    }

    public OpeningStatus getOpeningStatus() {
        return openingStatus;
    }

    public OpeningTriggerAction getAction() {
        return action;
    }

    public List<String> getEvents() {
        return events;
    }

    // The first end that a session comes to is its status: a disconnect after the end of transfer changes nothing
    private void finish(OpeningStatus status) {
        if (!finished) {
            finished = true;
            openingStatus = status;
        }
    }
}
