package com.assaabloy.mobilekeys.api.internal.statistics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Keeps the statistics of the SDK's jobs on the device: the events, and the endpoint and environment they belong to.
public class StatisticsRecorder {
    private final List<StatisticEvent> events = Collections.synchronizedList(new ArrayList<>());
    private volatile String seosId;
    private volatile String sessionId;
    private volatile String invitationCode;
    private volatile String environmentName;
    private volatile int uninstalls;
    private volatile int tasks;

    public void record(StatisticEvent event) {
        events.add(event);
    }

    public void recordUninstall() {
        uninstalls++;
    }

    public void recordTask() {
        tasks++;
    }

    public void setEndpointDetails(String seosId, String sessionId, String invitationCode) {
        this.seosId = seosId;
        this.sessionId = sessionId;
        this.invitationCode = invitationCode;
    }

    public void setEnvironmentName(String environmentName) {
        this.environmentName = environmentName;
    }

    public List<StatisticEvent> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    public String getSeosId() {
        return seosId;
    }

    public String getEnvironmentName() {
        return environmentName;
    }
}
