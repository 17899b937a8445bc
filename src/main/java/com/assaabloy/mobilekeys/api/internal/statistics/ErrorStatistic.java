package com.assaabloy.mobilekeys.api.internal.statistics;

// A storage cipher failure.
public final class ErrorStatistic implements StatisticEvent {
    public enum ErrorKind {
        ENCRYPTION_FAILED,
        DECRYPTION_FAILED
    }

    private final ErrorKind kind;

    public ErrorStatistic(ErrorKind kind) {
        this.kind = kind;
    }

    public ErrorKind getKind() {
        return kind;
    }
}
