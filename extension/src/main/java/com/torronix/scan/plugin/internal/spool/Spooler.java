/*
 * Accepts build events through write and returns them as an EventStream on close. create places
 * each spooler in a new file named spool/<random UUID>.scan under the given folder. It turns an
 * IOException raised while setting that file up into a BuildScanException.
 */
package com.torronix.scan.plugin.internal.spool;

import com.torronix.scan.eventmodel.EventData;
import com.torronix.scan.event.wrap.Event;
import com.torronix.scan.plugin.BuildScanException;
import com.torronix.scan.plugin.internal.events.EventStream;
import com.torronix.scan.plugin.internal.logging.BuildScanLogger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.function.Supplier;

public interface Spooler {

    void write(Event<? extends EventData> event);

    EventStream close();

    @SuppressFBWarnings
    static Spooler create(File parentFolder, Supplier<BuildScanLogger> logger) {
        try {
            String id = UUID.randomUUID().toString();
            File scanFile = new File(parentFolder, String.format("spool/%s.scan", id));
            return new FileSpooler(scanFile, logger);
        } catch (IOException e) {
            throw new BuildScanException("Failed to create build scan data file.", e);
        }
    }

}
