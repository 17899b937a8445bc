/*
 * Immutable holder of a retry count, pool size, timeout and time unit. Its Builder starts from
 * defaults of pool size 2, timeout 3000, three retries and milliseconds.
 */
package com.assaabloy.mobilekeys.api.internal.task;

import java.util.concurrent.TimeUnit;

final class RetryPolicy {

    final int poolSize;
    final int retryCount;
    final int timeoutMillis;
    final TimeUnit timeUnit;

    private RetryPolicy(final int retryCount, final int poolSize, final int timeoutMillis, final TimeUnit timeUnit) {
        this.retryCount = retryCount;
        this.poolSize = poolSize;
        this.timeoutMillis = timeoutMillis;
        this.timeUnit = timeUnit;
    }

    /**
     * The trailing byte is ignored. Arguments run retryCount, poolSize, timeoutMillis, timeUnit,
     * which differs from the field order, so callers must match this order.
     */
    public RetryPolicy(final int retryCount, final int poolSize, final int timeoutMillis, final TimeUnit timeUnit, final byte unused) {
        this(retryCount, poolSize, timeoutMillis, timeUnit);
    }

    public static final class Builder
    {

        private static final TimeUnit defaultTimeUnit;
        int poolSize;
        int timeoutMillis;
        int retryCount;
        TimeUnit timeUnit;

        public Builder() {
            this.poolSize = 2;
            this.timeoutMillis = 3000;
            this.retryCount = 3;
            // The static initializer sets defaultTimeUnit before any Builder can be constructed,
            // so the default here is MILLISECONDS.
            this.timeUnit = Builder.defaultTimeUnit;
        }

        static {
            defaultTimeUnit = TimeUnit.MILLISECONDS;
        }

    }
}
