/*
 * Keeps event streams as files in a directory: each stored stream is moved to a file named after
 * its timestamp and a random UUID, and older files are then deleted. Pruning lists the directory
 * once for finished .scan files and once for .scan.tmp files and reads the leading timestamp from
 * each name. It deletes every file that orders before the one just stored, so that file and any
 * file ordering after it remain.
 */
package com.torronix.scan.plugin.internal.events.store;

import com.torronix.scan.plugin.internal.events.EventStream;
import com.torronix.scan.plugin.internal.logging.BuildScanLogger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FileStore implements Store {

    /**
     * Group 1 captures the leading digits, e.g. 1700 from 1700-abc.scan; the end anchor after
     * .scan keeps .scan.tmp names out of this pattern.
     */
    private static final Pattern SCAN_FILE_PATTERN = Pattern.compile("^(\\d+)-.+\\.scan$");
    private static final Pattern TMP_FILE_PATTERN = Pattern.compile("^(\\d+)-.+\\.scan.tmp$");

    private final File dir;
    private final Supplier<BuildScanLogger> logger;

    public FileStore(File dir, Supplier<BuildScanLogger> logger) {
        // The directory is created or checked in the constructor, so store can rely on it
        // existing.
        this.dir = ensureDirectory(dir);
        this.logger = logger;
    }

    private static File ensureDirectory(File dir) {
        // mkdirs returns false for a directory that already exists, so isDirectory covers that
        // case; a path that is a regular file throws.
        if (dir.mkdirs() || dir.isDirectory()) {
            return dir;
        } else {
            throw new IllegalStateException(String.format("Could not create persistent store directory '%s'.", dir.getAbsolutePath()));
        }
    }

    @SuppressFBWarnings
    @Override
    public void store(long timestamp, EventStream stream) throws IOException {
        String id = UUID.randomUUID().toString();
        String fileName = timestamp + "-" + id + ".scan";
        File file = new File(dir, fileName);
        // A name clash is treated as an error rather than overwriting the file.
        if (file.exists()) {
            throw new IllegalStateException(String.format("Event stream file '%s' already exists.", file.getAbsolutePath()));
        } else {
            // The move must succeed first; if it throws, prune never runs and no files are
            // deleted.
            stream.moveTo(file);
            prune(new TimestampedFile(file, timestamp));
        }
    }

    private void prune(TimestampedFile target) {
        pruneMatching(target, SCAN_FILE_PATTERN);
        pruneMatching(target, TMP_FILE_PATTERN);
    }

    private void pruneMatching(TimestampedFile target, Pattern pattern) {
        for (TimestampedFile timestampedFile : listTimestamped(dir, pattern)) {
            // The target compares as 0 with itself, so it is never deleted; with a target
            // timestamp of 2000, 1999-x.scan is removed and 2001-y.scan is kept.
            if (timestampedFile.compareByTimestamp(target) < 0) {
                timestampedFile.file.delete();
            }
        }
    }

    private static List<TimestampedFile> listTimestamped(File dir, Pattern pattern) {
        // listFiles returns null on an I/O error or when the path is not a directory, and that is
        // treated as an empty listing.
        File[] files = dir.listFiles();
        if (files == null) {
            return Collections.emptyList();
        }

        List<TimestampedFile> list = new ArrayList<>(files.length);
        for (File file : files) {
            Matcher matcher = pattern.matcher(file.getName());
            if (matcher.matches()) {
                //noinspection EmptyCatchBlock
                try {
                    // A digit run too long for a long, such as twenty nines, throws
                    // NumberFormatException, so the file is skipped and never pruned.
                    long timestamp = Long.valueOf(matcher.group(1));
                    list.add(new TimestampedFile(file, timestamp));
                } catch (NumberFormatException e) {
                    // Ignore such file
                }
            }
        }
        return list;
    }

    public static final class TimestampedFile implements Comparable {

        final File file;
        final long timestamp;

        private TimestampedFile(File file, long timestamp) {
            this.file = file;
            this.timestamp = timestamp;
        }

        /**
         * Orders by the timestamp from the name, then by last-modified time, then by file name,
         * and the same file compares as 0. Example: with equal timestamps of 5 and modification
         * times of 10 and 20, the file modified at 10 gives -1. Any case not ordered smaller, such
         * as a larger timestamp or a later modification time, returns 1.
         */
        public int compareByTimestamp(TimestampedFile candidate) {
            if (file.equals(candidate.file)) {
                return 0;
            }

            if (timestamp < candidate.timestamp) {
                return -1;
            }

            if (timestamp == candidate.timestamp) {
                if (file.lastModified() < candidate.file.lastModified()) {
                    return -1;
                } else if (file.lastModified() == candidate.file.lastModified()) {
                    return file.getName().compareTo(candidate.file.getName());
                }
            }

            return 1;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            TimestampedFile that = (TimestampedFile) o;

            return timestamp == that.timestamp && file.equals(that.file);
        }

        @Override
        public int hashCode() {
            int result = file.hashCode();
            // Folds the 64-bit timestamp into 32 bits by XORing its high and low halves,
            // consistent with equals comparing file and timestamp.
            result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
            return result;
        }

        @Override
        public String toString() {
            return "TimestampedFile{" + "file=" + file + ", timestamp=" + timestamp + '}';
        }

        @Override
        public int compareTo(Object candidate) {
            // Delegates to the timestamp ordering; an argument that is not a TimestampedFile
            // throws ClassCastException.
            return compareByTimestamp((TimestampedFile) candidate);
        }
    }

}
