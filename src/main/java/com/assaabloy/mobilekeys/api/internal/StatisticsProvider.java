package com.assaabloy.mobilekeys.api.internal;

import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsRecorder;

// A MobileKeys that records statistics.
public interface StatisticsProvider {
    StatisticsRecorder getStatisticsRecorder();
}
