/*
 * Backs an event stream with a temporary file that the stream owns: reading opens the file, moving
 * renames it and closing deletes it. A closed flag guards open and moveTo, so each of them fails
 * with IllegalStateException once the stream is closed.
 */
package com.torronix.scan.plugin.internal.events;

import com.torronix.scan.plugin.internal.logging.BuildScanLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public final class FileEventStream implements EventStream {
    private final File file;
    private final BuildScanLogger logger;
    private boolean closed;

    public FileEventStream(File tmpFile, BuildScanLogger logger) {
        this.file = tmpFile;
        this.logger = logger;
    }

    @Override
    public int size() {
        // The file length in bytes, narrowed to int; a missing file reports 0.
        return (int) file.length();
    }

    @Override
    public InputStream open() throws FileNotFoundException {
        checkNotClosed();
        return new BufferedInputStream(new FileInputStream(file));
    }

    @Override
    public void moveTo(File dest) {
        checkNotClosed();
        try {
            if (!file.renameTo(dest)) {
                throw new IllegalStateException(
                        String.format("Failed to move file '%s' to '%s'.", file.getAbsolutePath(), dest.getAbsolutePath())
                );
            }
        } finally {
            // Closing in finally means a failed rename still deletes the source file, while after
            // a successful rename the delete finds no file and logs nothing.
            close();
        }
    }

    private void checkNotClosed() {
        if (closed) {
            throw new IllegalStateException("Attempt to use closed event stream.");
        }
    }

    @Override
    public void close() {
        // Only the first call deletes; a warning appears only if the file is still present
        // afterwards.
        if (!closed) {
            closed = true;
            if (!file.delete() && file.exists()) {
                logger.warn("Failed to delete event stream file: " + file.getAbsolutePath());
            }
        }
    }
}
