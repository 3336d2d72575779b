/*
 * Shared background pool of four threads for SDK work, with immediate and delayed submission.
 */
package com.talrinix.sdk.utils;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Worker pool for network, disk and download work; the delayed form carries download retries.
 */
public class WorkExecutor {

    private static final class ExecutorHolder {
        /**
         * ScheduledThreadPoolExecutor keeps four core threads and an unbounded queue, so tasks
         * beyond four wait instead of being refused.
         */
        private static final ScheduledThreadPoolExecutor INSTANCE = new ScheduledThreadPoolExecutor(4);
    }

    public static void execute(Runnable runnable) {
        ExecutorHolder.INSTANCE.execute(runnable);
    }

    public static void execute(Runnable runnable, long delay, TimeUnit unit) {
        ExecutorHolder.INSTANCE.schedule(runnable, delay, unit);
    }
}
