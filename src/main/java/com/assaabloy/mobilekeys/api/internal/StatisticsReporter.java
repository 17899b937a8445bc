package com.assaabloy.mobilekeys.api.internal;

import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticEvent;

/** Hands statistic events to the statistics recorder of the initialised SDK. */
public final class StatisticsReporter {
    public static final StatisticsReporter INSTANCE = new StatisticsReporter();

    private StatisticsReporter() {
    }

    public void report(StatisticEvent event) {
        MobileKeysApi api = MobileKeysApi.getInstance();
        MobileKeys mobileKeys = api.isInitialized() ? api.getMobileKeys() : null;
        if (mobileKeys instanceof StatisticsProvider) {
            ((StatisticsProvider) mobileKeys).getStatisticsRecorder().record(event);
        }
    }
}
