/*
 * Combines an in-process ReentrantReadWriteLock with a reference-counted lock on a file that is
 * exclusive across processes. Every call first enters the shared file lock, then takes the read or
 * write half of the in-process lock, runs the task, and releases both in reverse order. Readers in
 * the same process therefore run side by side under one OS file lock, while writers exclude them.
 */
package com.torronix.maven.common.filelock;

import com.torronix.maven.common.logging.MavenLoggers;
import com.torronix.maven.common.logging.ScanLog;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

/**
 * Provides a simple file lock.
 * <p>
 * Provides read/write locking within the process, so threads that don't update the state of the file can run in parallel.
 * The underlying file lock is exclusive across processes.
 */
public class ReadWriteFileLock implements Closeable {

    private static final ScanLog LOGGER = MavenLoggers.getLogger(ReadWriteFileLock.class);

    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private final RefCountedFileLock fileLock;

    public ReadWriteFileLock(File lockFile) {
        this.fileLock = new RefCountedFileLock(lockFile);
    }

    public void runWithReadLock(Runnable runnable) {
        withLock(lock.readLock(), toSupplier(runnable));
    }

    public <T> T callWithReadLock(Supplier<T> supplier) {
        return withLock(lock.readLock(), supplier);
    }

    public void runWithWriteLock(Runnable runnable) {
        withLock(lock.writeLock(), toSupplier(runnable));
    }

    /**
     * The file lock is taken first, so a writer waiting on the in-process lock already holds a
     * file-lock reference, and the OS lock stays held until every waiting task has finished.
     */
    private <T> T withLock(Lock lock, Supplier<T> supplier) {
        return fileLock.withLock(() -> {
            lock.lock();
            try {
                return supplier.get();
            } finally {
                lock.unlock();
            }
        });
    }

    @Override
    public void close() {
        // Closes the underlying file; an IOException is logged instead of thrown, so close never
        // fails the caller.
        try {
            fileLock.close();
        } catch (IOException e) {
            LOGGER.error("Failed to close file lock", e);
        }
    }

    /**
     * Adapts a Runnable to a Supplier that returns null, so the run methods can share withLock.
     */
    private static Supplier<Void> toSupplier(Runnable runnable) {
        return () -> {
            runnable.run();
            return null;
        };
    }

}
