/*
 * Shares one OS-level FileLock among the threads of a process by counting its holders. The first
 * caller of withLock creates the lock file if it is missing, opens it and locks its channel. Later
 * callers only raise the count, and the caller that drops the count to zero releases the OS lock.
 * A ReentrantLock guards opening, locking and releasing, while an AtomicLong counts holders. The
 * RandomAccessFile stays open across lock cycles until close.
 */
package com.torronix.maven.common.filelock;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.channels.FileLock;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

class RefCountedFileLock implements Closeable {
    private final Lock mutex = new ReentrantLock();
    private final AtomicLong holderCount = new AtomicLong();
    private final File lockFile;
    /**
     * Opened lazily on first acquire and reused for every later lock, until close.
     */
    private RandomAccessFile randomAccessFile;
    /**
     * Non-null exactly while the OS lock is held for this process.
     */
    private FileLock fileLock;

    RefCountedFileLock(File lockFile) {
        this.lockFile = lockFile;
    }

    /**
     * Runs the given {@link Supplier} with the file lock acquired.
     */
    <T> T withLock(Supplier<T> supplier) {
        // Acquire sits outside the try, because a failed acquire has already undone its count;
        // calling release afterwards would decrement it a second time.
        acquire();
        try {
            return supplier.get();
        } finally {
            release();
        }
    }


    private void acquire() {
        boolean acquired = false;
        mutex.lock();
        try {
            // Counted under the mutex, so a concurrent release cannot see zero and drop the lock
            // that this call is about to reuse.
            holderCount.incrementAndGet();
            if (this.fileLock == null) {
                openLockFile();
                // Blocks until other processes release their lock; because the mutex is held
                // meanwhile, other threads here wait on the mutex rather than locking the channel
                // twice.
                this.fileLock = randomAccessFile.getChannel().lock();
            }
            acquired = true;
        } catch (IOException e) {
            throw new UncheckedIOException("Could not acquire file lock for " + lockFile, e);
        } finally {
            // Undoes the increment on failure so the count keeps matching the real number of
            // holders.
            if (!acquired) {
                holderCount.decrementAndGet();
            }
            mutex.unlock();
        }
    }

    private void release() {
        // The decrement runs without the mutex; only the caller that reaches zero goes on to take
        // the mutex.
        long remaining = holderCount.decrementAndGet();
        if (remaining == 0) {
            mutex.lock();
            try {
                // Rechecked under the mutex because another thread may acquire in between: the
                // count goes from 1 to 0 here, another acquire raises it to 1 and reuses the
                // still-set lock, and releasing now would pull that lock from under it.
                if (holderCount.get() == 0L && this.fileLock != null) {
                    this.fileLock.release();
                    // Cleared so the next acquire takes a fresh OS lock.
                    this.fileLock = null;
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Could not release file lock for " + lockFile, e);
            } finally {
                mutex.unlock();
            }
        }
    }

    /**
     * Reuses an already open file, so repeated lock cycles do not reopen it.
     */
    private void openLockFile() {
        if (randomAccessFile == null) {
            createLockFileIfMissing();
            try {
                randomAccessFile = new RandomAccessFile(lockFile, "rw");
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException("Failed to open lock file " + lockFile, e);
            }
        }
    }

    void createLockFileIfMissing() {
        // Files.createFile fails if the path exists, so a second process creating the file at the
        // same moment shows up as FileAlreadyExistsException.
        if (!Files.isRegularFile(lockFile.toPath())) {
            try {
                Files.createFile(lockFile.toPath());
            } catch (FileAlreadyExistsException e) {
                // An existing path is accepted only if it is a regular file; a directory at that
                // path is an error.
                if (!Files.isRegularFile(lockFile.toPath())) {
                    throw new UncheckedIOException("Lock file exists but is not a regular file: " + lockFile, e);
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Could not create lock file " + lockFile, e);
            }
        }
    }

    /**
     * Package-private view of the current lock, which is null whenever no holder is active.
     */
    FileLock getFileLock() {
        return fileLock;
    }

    @Override
    public void close() throws IOException {
        // Does not take the mutex or release fileLock itself; closing the file closes its channel,
        // which per Java NIO also releases any lock held on it.
        if (this.randomAccessFile != null) {
            this.randomAccessFile.close();
            // Cleared so that a later acquire would reopen the file.
            this.randomAccessFile = null;
        }
    }

}
