package com.torronix.scan.plugin.internal.worker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * Runs the capture work of a build scan, in submission order, on one thread. Failures of submitted work are collected
 * and handed back by stop(). The thread name prefix is the one DefaultTimestamps refuses timestamps on.
 */
public final class Worker {

    private static final AtomicInteger threadCounter = new AtomicInteger();

    private final List<Throwable> failures = Collections.synchronizedList(new ArrayList<>());
    private final ExecutorService executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), r -> {
        Thread thread = new Thread(r, "gradle-enterprise-worker-" + threadCounter.getAndIncrement());
        thread.setDaemon(true);
        return thread;
    });
    private volatile boolean stopped;

    public void submit(Runnable work) {
        if (!stopped) {
            executor.execute(() -> {
                try {
                    work.run();
                } catch (Throwable t) {
                    recordFailure(t);
                }
            });
        }
    }

    /**
     * Runs the work on the worker and waits for it; a failure is recorded, not thrown.
     */
    public void run(Runnable work) {
        if (isWorkerThread()) {
            try {
                work.run();
            } catch (RuntimeException e) {
                recordFailure(e);
            }
            return;
        }
        try {
            run(() -> {
                work.run();
                return null;
            });
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            recordFailure(e);
        }
    }

    /**
     * Runs the work on the worker, after all work submitted before it, and returns its result or throws its failure.
     */
    public <T> T run(Supplier<T> work) throws InterruptedException {
        if (isWorkerThread()) {
            return work.get();
        }
        Future<T> future = executor.submit(work::get);
        try {
            return future.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    public void recordFailure(Throwable failure) {
        failures.add(failure);
    }

    /**
     * Refuses further work, waits for the submitted work to finish and returns the failures recorded.
     */
    public List<Throwable> stop() throws InterruptedException {
        stopped = true;
        executor.shutdown();
        executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        synchronized (failures) {
            return new ArrayList<>(failures);
        }
    }

    private static boolean isWorkerThread() {
        return Thread.currentThread().getName().startsWith("gradle-enterprise-worker-");
    }
}
