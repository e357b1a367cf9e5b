/*
 * Writes build events as JSON into a fresh file and hands that file back as an event stream when
 * closed. The constructor refuses an existing file and creates the directory and the file. It then
 * stacks a 512 KiB buffer and a syncing wrapper over the file stream before building the JSON
 * sink. One failed flag makes write drop events after the first serialization error and lets close
 * succeed only once. A close that fails deletes the partial file.
 */
package com.torronix.scan.plugin.internal.spool;

import com.torronix.scan.json.ReflectiveJsonWriter;
import com.torronix.scan.eventmodel.EventData;
import com.torronix.scan.event.output.EventSink;
import com.torronix.scan.event.output.JsonEventSink;
import com.torronix.scan.event.wrap.Event;
import com.torronix.scan.plugin.internal.IoUtils;
import com.torronix.scan.plugin.internal.events.EventStream;
import com.torronix.scan.plugin.internal.events.FileEventStream;
import com.torronix.scan.plugin.internal.logging.BuildScanLogger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.function.Supplier;

public final class FileSpooler implements Spooler {

    private final File file;
    private final Supplier<BuildScanLogger> logger;
    private final EventSink store;
    /**
     * Set by the first write error and by close; once it is set, writes are skipped and close
     * throws.
     */
    private boolean failed;

    public FileSpooler(File eventFile, Supplier<BuildScanLogger> logger) throws IOException {
        this.file = eventFile;
        this.logger = logger;

        if (eventFile.exists()) {
            throw new IOException(String.format("Event file '%s' already exists.", eventFile.getAbsolutePath()));
        }

        File dir = eventFile.getParentFile();
        // mkdirs returns false when the directory already exists, so isDirectory separates that
        // case from a real failure.
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException(String.format("Could not create directory '%s'.", dir.getAbsolutePath()));
        }

        boolean success;
        try {
            success = eventFile.createNewFile();
        } catch (IOException e) {
            throw new IOException(String.format("Failed to create event file '%s'.", eventFile.getAbsolutePath()), e);
        }
        // createNewFile returns false if the file appeared after the exists check above.
        if (!success) {
            throw new IOException(String.format("Failed to create event file '%s'.", eventFile.getAbsolutePath()));
        }

        FileOutputStream fileOutputStream;
        try {
            fileOutputStream = new FileOutputStream(eventFile);
        } catch (FileNotFoundException exception) {
            throw new IOException(String.format("Failed to open event file '%s' for writing.", eventFile.getAbsolutePath()), exception);
        }

        FileDescriptor fileDescriptor = fileOutputStream.getFD();
        // 512 << 10 is 524288 bytes; the descriptor is captured here because SyncingOutputStream
        // needs it to sync before the stream closes.
        OutputStream outputStream = new SyncingOutputStream(new BufferedOutputStream(fileOutputStream, 512 << 10), fileDescriptor);

        try {
            store = new JsonEventSink(new ReflectiveJsonWriter(), outputStream);
        } catch (IOException e) {
            // The sink was never built, so the stream is closed here to release the file handle
            // before rethrowing.
            IoUtils.closeQuietly(outputStream);
            throw e;
        }
    }

    /**
     * On close, pushes buffered bytes to the file, forces them to disk, then closes even if sync
     * fails. The flush must come before sync or buffered data would be missed, and sync must come
     * before close because the descriptor is no longer valid afterwards.
     */
    private static class SyncingOutputStream extends FilterOutputStream {
        private final FileDescriptor descriptor;

        private SyncingOutputStream(OutputStream out, FileDescriptor fileDescriptor) {
            super(out);
            this.descriptor = fileDescriptor;
        }

        @Override
        public void close() throws IOException {
            try {
                super.flush();
                descriptor.sync();
            } finally {
                super.close();
            }
        }
    }

    @Override
    public void write(Event<? extends EventData> event)  {
        if (!failed) {
            try {
                store.write(event);
            } catch (Exception e) {
                // Marks the spooler failed, so later events are silently dropped and close refuses
                // to return a partial stream.
                failed = true;
                throw new RuntimeException(String.format("Could not serialize event class '%s'.", event.getClass().getName()), e);
            }
        }
    }

    @Override
    public EventStream close() {
        if (failed) {
            throw new IllegalStateException("Could not close the event spooler due to previous errors.");
        }

        // Set before closing so the spooler is single-use: a second close throws and later writes
        // are ignored.
        failed = true;
        try {
            store.close();
        } catch (Exception e) {
            // A close failure leaves an incomplete file, so the file is deleted instead of being
            // returned.
            discard();
            throw IoUtils.propagate(e);
        }

        // The logger supplier is queried only here, when the stream is handed over.
        return new FileEventStream(file, logger.get());
    }

    private void discard() {
        IoUtils.closeQuietly(store);
        //noinspection ResultOfMethodCallIgnored
        file.delete();
    }
}
