package com.assaabloy.mobilekeys.api.internal.statistics;

import com.assaabloy.mobilekeys.api.internal.StatisticsReporter;

/** A reader APDU that failed on the secure element. */
public final class ApduErrorEvent implements StatisticEvent {
    private final StatisticsReporter reporter;
    private final Throwable cause;

    public ApduErrorEvent(StatisticsReporter reporter, Throwable cause) {
        this.reporter = reporter;
        this.cause = cause;
    }

    public Throwable getCause() {
        return cause;
    }
}
