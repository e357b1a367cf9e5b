package com.torronix.maven.extension.internal.dep.net.jodah.failsafe.util.concurrent;

import com.torronix.maven.extension.internal.dep.net.jodah.failsafe.internal.util.DelegatingScheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Schedules executions.
 */
public interface Scheduler {

    /** The default scheduler. */
    Scheduler DEFAULT = DelegatingScheduler.INSTANCE;

    /**
     * Schedules the {@code callable} to run after the {@code delay} in the given {@code timeUnit}.
     */
    ScheduledFuture<?> schedule(Callable<?> callable, long delay, TimeUnit timeUnit);
}
