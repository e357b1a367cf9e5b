package com.torronix.maven.common.filelock;

import com.torronix.maven.extension.internal.dep.com.google.common.base.Suppliers;
import com.torronix.nullability.Nullable;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.channels.FileLock;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

class LockFileHandle implements Closeable {
    private final Lock lock = new ReentrantLock();
    private final AtomicLong holdCount = new AtomicLong();
    private final Supplier<Path> lockFilePath;
    @Nullable
    private RandomAccessFile lockFileAccess;
    @Nullable
    private FileLock fileLock;

    LockFileHandle(Supplier<Path> lockFileSupplier) {
        this.lockFilePath = Suppliers.memoize(lockFileSupplier::get);
    }

    <T> T runLocked(Supplier<T> supplier) {
        acquire();
        try {
            return supplier.get();
        } finally {
            release();
        }
    }

    private void acquire() {
        // The `lock` ensures that the file lock was correctly taken before we increase the `holdCount`.
        // It also ensures that the locks are correctly released in `release`
        // if an operation is blocked in the `lock` method while another thread is in `release`.
        lock.lock();
        try {
            if (fileLock == null) {
                openLockFile();
                fileLock = Objects.requireNonNull(lockFileAccess).getChannel().lock();
            }
            holdCount.incrementAndGet();
        } catch (IOException e) {
            throw new UncheckedIOException("Could not acquire file lock for " + getLockFilePath(), e);
        } finally {
            lock.unlock();
        }
    }

    private void release() {
        long remaining = holdCount.decrementAndGet();
        if (remaining == 0) {
            // We make the `fileLock.release()` use the same lock as the `acquire`,
            // in order to ensure the balance of the file locks in the acquire/release,
            // when the acquire and release operations are executed in parallel.
            lock.lock();
            try {
                if (holdCount.get() == 0 && fileLock != null) {
                    fileLock.release();
                    fileLock = null;
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Could not release file lock for " + getLockFilePath(), e);
            } finally {
                lock.unlock();
            }
        }
    }

    private void openLockFile() {
        if (lockFileAccess == null) {
            createLockFileIfMissing();

            try {
                lockFileAccess = new RandomAccessFile(getLockFilePath().toFile(), "rw");
            } catch (FileNotFoundException e) {
                // This should never happen, because we just created the file
                throw new UncheckedIOException("Failed to open lock file " + getLockFilePath(), e);
            }
        }
    }

    void createLockFileIfMissing() {
        if (!Files.isRegularFile(getLockFilePath())) {
            try {
                Files.createFile(getLockFilePath());
            } catch (FileAlreadyExistsException ex) {
                // This is ok, someone else created it concurrently
                if (!Files.isRegularFile(getLockFilePath())) {
                    throw new UncheckedIOException("Lock file exists but is not a regular file: " + getLockFilePath(), ex);
                }
            } catch (IOException ex) {
                throw new UncheckedIOException("Could not create lock file " + getLockFilePath(), ex);
            }
        }
    }

    private Path getLockFilePath() {
        return lockFilePath.get();
    }

    @Nullable
    FileLock getFileLock() {
        return fileLock;
    }

    @Override
    public void close() throws IOException {
        if (lockFileAccess != null) {
            lockFileAccess.close();
            lockFileAccess = null;
        }
    }
}
