/*
 * Runs submitted tasks on up to four daemon threads. At shutdown it waits for each task in
 * submission order and passes any failure to the handler given with that task. submit and
 * shutdownAndAwait share one lock over the stopped flag and the task list, so no task is
 * registered once shutdown has begun. Callers submit tasks, then call shutdownAndAwait; later
 * submits return false and run nothing.
 */
package com.torronix.scan.plugin.internal.service;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

public final class BackgroundExecutor {

    private final Lock lock = new ReentrantLock();
    private final List<Task> tasks = new ArrayList<>();
    private final ThreadPoolExecutor executor = createExecutor();

    private boolean stopped;

    private ThreadPoolExecutor createExecutor() {
        // Uses four core threads that may time out after 30 idle seconds, with an unbounded queue.
        // Extra tasks wait instead of being rejected, and an idle pool keeps no threads.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), new DaemonThreadFactory());
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    public boolean submit(Runnable r, Consumer<? super Throwable> onError) {
        lock.lock();
        try {
            if (stopped) {
                return false;
            }
            // Submitting and recording under the same lock keeps the task list in step with the
            // executor. A task's exception is held in its Future and is not thrown here.
            Future<?> future = executor.submit(r);
            tasks.add(new Task(future, onError));
            return true;
        } finally {
            lock.unlock();
        }
    }

    public void shutdownAndAwait() {
        lock.lock();
        try {
            if (stopped) {
                return;
            }
            stopped = true;
            executor.shutdown();
        } finally {
            lock.unlock();
        }

        // The list is read outside the lock. It cannot grow now because stopped was set under the
        // lock, and submit checks that flag.
        for (Task task : tasks) {
            try {
                task.future.get();
            } catch (InterruptedException e) {
                // On interrupt, the thread's flag is restored and waiting stops. Tasks not yet
                // awaited keep running, and their handlers are not called.
                Thread.currentThread().interrupt();
                return;
            } catch (ExecutionException e) {
                // The handler gets the task's own throwable, unwrapped from the
                // ExecutionException.
                task.errorHandler.accept(e.getCause());
            }
        }
    }

    private final static class Task {
        private final Future<?> future;
        private final Consumer<? super Throwable> errorHandler;

        private Task(Future<?> future, Consumer<? super Throwable> onError) {
            this.future = future;
            this.errorHandler = onError;
        }
    }

    private static final class DaemonThreadFactory implements ThreadFactory {
        private final ThreadGroup threadGroup = new ThreadGroup("gradle-enterprise-background");
        private final AtomicLong threadCounter = new AtomicLong();

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(threadGroup, r, "gradle-enterprise-background-" + threadCounter.getAndIncrement());
            // Daemon threads do not keep the JVM alive, so work still pending at exit is dropped
            // unless shutdownAndAwait has waited for it. Thread names are numbered from 0.
            thread.setDaemon(true);
            return thread;
        }
    }
}
