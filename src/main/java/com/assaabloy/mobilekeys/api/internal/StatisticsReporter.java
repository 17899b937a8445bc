package com.assaabloy.mobilekeys.api.internal;

import com.assaabloy.mobilekeys.api.internal.statistics.StatisticEvent;
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsRecorder;

/**
 * Reports statistic events of the reader sessions to the statistics recorder.
 */
public final class StatisticsReporter {
    public static final StatisticsReporter INSTANCE = new StatisticsReporter(new StatisticsRecorder());

    private final StatisticsRecorder recorder;

    StatisticsReporter(StatisticsRecorder recorder) {
        this.recorder = recorder;
    }

    public void report(StatisticEvent event) {
        recorder.record(event);
    }
}
