package com.assaabloy.mobilekeys.api.internal.statistics;

// Something the SDK counts for its usage statistics.
public interface StatisticEvent {
}
