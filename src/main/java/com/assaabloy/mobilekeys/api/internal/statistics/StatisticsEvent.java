package com.assaabloy.mobilekeys.api.internal.statistics;

// An exception worth counting.
public final class StatisticsEvent implements StatisticEvent {
    public enum Category {
        ERROR
    }

    private final Throwable cause;
    private final Category category;

    public StatisticsEvent(Throwable cause, Category category) {
        this.cause = cause;
        this.category = category;
    }
}
