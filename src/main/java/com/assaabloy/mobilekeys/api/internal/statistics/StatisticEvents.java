package com.assaabloy.mobilekeys.api.internal.statistics;

import com.assaabloy.mobilekeys.api.ble.OpeningStatus;

/** The statistic events of reader openings. */
public final class StatisticEvents {

    private StatisticEvents() {
    }

    public enum Type implements StatisticEvent {
        OPENING_STARTED,
        CONNECTION_STARTED
    }

    /** A finished opening: its status and how long it took since scanning started. */
    public static final class Opening implements StatisticEvent {
        private final OpeningStatus status;
        private final long durationMs;

        public Opening(OpeningStatus status, long durationMs) {
            this.status = status;
            this.durationMs = durationMs;
        }

        public OpeningStatus getStatus() {
            return status;
        }

        public long getDurationMs() {
            return durationMs;
        }
    }
}
