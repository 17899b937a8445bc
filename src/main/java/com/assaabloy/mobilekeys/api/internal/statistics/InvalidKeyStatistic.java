package com.assaabloy.mobilekeys.api.internal.statistics;

// The storage key was refused.
public final class InvalidKeyStatistic implements StatisticEvent {
}
