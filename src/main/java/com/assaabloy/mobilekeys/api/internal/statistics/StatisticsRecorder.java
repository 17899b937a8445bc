package com.assaabloy.mobilekeys.api.internal.statistics;

// Collects statistic events; the statistics upload is not part of this build, so nothing is kept.
public class StatisticsRecorder {
    public void record(StatisticEvent event) {
    }

    public void recordTask() {
    }
}
