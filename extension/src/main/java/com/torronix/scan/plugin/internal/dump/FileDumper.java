/*
 * Writes a copy of an event stream to a new, uniquely named file in a dump directory and reports
 * the outcome through the logger. The file name joins the tool and agent version strings, the
 * given timestamp and a random UUID, and the bytes come from the stream's open method. A null
 * stream, an already existing file or a copy error each log a failure line instead of the success
 * lines, and dump neither moves nor closes the stream.
 */
package com.torronix.scan.plugin.internal.dump;

import com.torronix.scan.version.BuildAgentToolVersion;
import com.torronix.scan.plugin.internal.IoUtils;
import com.torronix.scan.plugin.internal.events.EventStream;
import com.torronix.scan.plugin.internal.logging.BuildScanLogger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.util.UUID;

public final class FileDumper implements Dumper {
    private final File dumpDir;
    private final BuildScanLogger logger;
    private final BuildAgentToolVersion toolVersion;

    public FileDumper(File dumpDir, BuildScanLogger logger, BuildAgentToolVersion toolVersion) {
        this.dumpDir = dumpDir;
        this.logger = logger;
        this.toolVersion = toolVersion;
    }

    @Override
    @SuppressFBWarnings
    public void dump(long timestamp, EventStream stream) {
        // A null stream means data gathering failed, so nothing is written.
        if (stream == null) {
            logger.info("");
            logger.info(BuildScanLogger.LogStyle.Failure, "Dump of build scan cannot be created as an error occurred gathering build data.");
        } else {
            String id = UUID.randomUUID().toString();
            // With tool version T, agent version A and timestamp 1000 the name is
            // build-scan-T-A-1000-<uuid>.scan; the random UUID keeps repeated dumps at the same
            // timestamp apart.
            String fileName = String.format(
                    "build-scan-%s-%s-%d-%s.scan",
                    toolVersion.toolVersion.getVersionString(), toolVersion.agentVersion.getVersionString(), timestamp, id
            );
            File dumpFile = new File(dumpDir, fileName);

            // An existing file is never overwritten; only a failure line is logged.
            if (dumpFile.exists()) {
                logger.info("");
                logger.info(BuildScanLogger.LogStyle.Failure, "Build scan dump file already exists: " + dumpFile.getAbsolutePath());
            } else {
                try {
                    IoUtils.copy(stream.open(), dumpFile);
                } catch (Exception e) {
                    logger.info("");
                    logger.info(BuildScanLogger.LogStyle.Failure, "Dump of build scan failed due to internal error.");
                    // Returning here keeps the success lines from being logged after a failed
                    // copy.
                    return;
                }

                logger.info("");
                logger.info("Build scan written to:");
                logger.info(dumpFile.getAbsolutePath());
            }
        }
    }
}
