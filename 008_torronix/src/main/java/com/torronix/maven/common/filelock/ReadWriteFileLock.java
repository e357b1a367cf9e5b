package com.torronix.maven.common.filelock;

import com.torronix.maven.common.logging.Logger2;
import com.torronix.maven.common.logging.LoggerFactory2;
import com.torronix.nullability.Nullable;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

/**
 * Combines an exclusive file lock for cross-process synchronization with a {@link ReadWriteLock} for thread synchronization.
 *
 * The file lock is held while any operation of this process runs, so operations of different processes never overlap.
 * Within this process, operations run with <pre>runWithReadLock</pre> / <pre>getWithReadLock</pre> may run concurrently,
 * while operations run with <pre>runWithWriteLock</pre> run exclusively.
 *
 *            |  Reader                |  Writer
 *  ==========|========================|===========
 *  Reader    | Yes                    | No
 *  Writer    | No                     | No
 *
 */
public class ReadWriteFileLock implements Closeable {
    private static final Logger2 LOGGER =
            LoggerFactory2.getLogger(ReadWriteFileLock.class);

    private final ReadWriteLock lock;
    private final LockFileHandle fileLock;

    public ReadWriteFileLock(Supplier<Path> lockFile) {
        this.lock = new ReentrantReadWriteLock();
        this.fileLock = new LockFileHandle(lockFile);
    }

    public void runWithReadLock(Runnable runnable) {
        withLock(lock.readLock(), toSupplier(runnable));
    }

    @Nullable
    public <T> T getWithReadLock(Supplier<T> supplier) {
        return withLock(lock.readLock(), supplier);
    }

    public void runWithWriteLock(Runnable runnable) {
        withLock(lock.writeLock(), toSupplier(runnable));
    }

    private <T> T withLock(Lock lock, Supplier<T> supplier) {
        return fileLock.runLocked(() -> {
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
        try {
            fileLock.close();
        } catch (IOException e) {
            LOGGER.error("Failed to close file lock", e);
        }
    }

    private static Supplier<Void> toSupplier(Runnable runnable) {
        return () -> {
            runnable.run();
            return null;
        };
    }
}
