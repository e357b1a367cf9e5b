/*
 * Coordinates work across processes through files: withFileLock runs an action only while holding
 * a non-blocking exclusive lock on a file, and pollUntilPresent repeats an attempt until it yields
 * a value or a timeout passes.
 */
package com.torronix.scan.plugin.internal.publish;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.time.Duration;
import java.util.Optional;

public final class FileLocks {

    /**
     * Returns empty without running the action when another program holds the lock or the file
     * cannot be opened or created. The action must not return null, because Optional.of rejects
     * it. The lock is released before the channel and the file close.
     */
    public static <O> Optional<O> withFileLock(File spoolLockFile, LockedAction<FileChannel, O> action) throws IOException {
        try (RandomAccessFile lockFile = new RandomAccessFile(spoolLockFile, "rw")) {
            try (FileChannel lockChannel = lockFile.getChannel()) {
                FileLock lock = lockChannel.tryLock();
                if (lock == null) {
                    return Optional.empty();
                }
                try {
                    return Optional.of(action.execute(lockChannel));
                } finally {
                    lock.release();
                }
            }
        } catch (FileNotFoundException e) {
            return Optional.empty();
        }
    }


    /**
     * Always tries once, then sleeps and tries again while the timeout has not passed, measuring
     * time only after each sleep; with a 1 s timeout and 300 ms frequency, attempts run at about
     * 0, 300, 600, 900 and 1200 ms.
     */
    public static <O> Optional<O> pollUntilPresent(Duration timeout, Duration pollingFrequency, Attempt<O> operation) throws InterruptedException, IOException {
        long started = System.nanoTime();
        Duration elapsed = Duration.ZERO;

        Optional<O> result = operation.execute();
        while (!result.isPresent() && elapsed.compareTo(timeout) < 0) {
            Thread.sleep(pollingFrequency.toMillis());
            elapsed = Duration.ofNanos(System.nanoTime() - started);
            result = operation.execute();
        }
        return result;
    }

    public interface Attempt<O> {
        Optional<O> execute() throws IOException;
    }

    public interface LockedAction<I, O> {
        O execute(I input) throws IOException;
    }

}
