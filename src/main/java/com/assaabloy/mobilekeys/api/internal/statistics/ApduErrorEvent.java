package com.assaabloy.mobilekeys.api.internal.statistics;

import com.assaabloy.mobilekeys.api.internal.StatisticsReporter;

// A reader's APDU that the secure element could not answer.
public final class ApduErrorEvent implements StatisticEvent {
    private final StatisticsReporter reporter;
    private final Exception error;

    public ApduErrorEvent(StatisticsReporter reporter, Exception error) {
        this.reporter = reporter;
        this.error = error;
    }
}
