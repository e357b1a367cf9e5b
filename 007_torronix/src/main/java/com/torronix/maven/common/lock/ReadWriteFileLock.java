/*
 * Guards an action with two locks: first the FileLock on the given lock file, then the read or
 * write half of an in-process ReentrantReadWriteLock. Actions run through runRead, supplyRead or
 * runWrite, and close releases only the file lock.
 */
package com.torronix.maven.common.lock;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

import com.torronix.maven.common.logging.Logger2;
import com.torronix.maven.common.logging.MavenLoggerProvider;

public class ReadWriteFileLock implements Closeable {

    private static final Logger2 log = MavenLoggerProvider.getLogger(ReadWriteFileLock.class);

    private final ReadWriteLock rwLock = new ReentrantReadWriteLock();
    private final FileLock fileLock;

    public ReadWriteFileLock(File lockFile) {
        this.fileLock = new FileLock(lockFile);
    }

    public void runRead(Runnable runnable) {
        withLock(rwLock.readLock(), toSupplier(runnable));
    }

    public <T> T supplyRead(Supplier<T> supplier) {
        return withLock(rwLock.readLock(), supplier);
    }

    public void runWrite(Runnable runnable) {
        withLock(rwLock.writeLock(), toSupplier(runnable));
    }

    /**
     * The file lock is the outer lock and the in-process lock the inner one. The inner lock is
     * released in finally before the file lock is left, even when the supplier throws.
     */
    private <T> T withLock(Lock lock, Supplier<T> supplier) {
        return fileLock.withFileLock(() -> {
            lock.lock();
            try {
                return supplier.get();
            } finally {
                lock.unlock();
            }
        });
    }

    /**
     * A close failure is logged, not thrown, so callers never see the IOException.
     */
    @Override
    public void close() {
        try {
            fileLock.close();
        } catch (IOException e) {
            log.error("Failed to close file lock", e);
        }
    }

    /**
     * Adapts a Runnable so the run and supply paths share withLock; the Void result is always
     * null.
     */
    private static Supplier<Void> toSupplier(Runnable runnable) {
        return () -> {
            runnable.run();
            return null;
        };
    }

}
