/*
 * Captures the build's built-in cache report in two steps. scheduleCapture builds a locator for
 * the report from the session's build directory and stores it in a shared mutable reference.
 * Later, publishCapturedReport asks that locator for the report, reads the XML file into a string
 * and hands the emission of an event to the worker. publishCapturedReport depends on
 * scheduleCapture having stored a locator first. If the file cannot be read, the error is logged
 * rather than thrown.
 */
package com.torronix.maven.scan.extension.internal.capture.cache;

import com.torronix.enterprise.java.reference.MutableReference;
import com.torronix.enterprise.java.reference.References;
import com.torronix.maven.common.concurrent.ThreadSafe;
import com.torronix.maven.extension.internal.dep.org.apache.commons.io.IOUtils;
import com.torronix.maven.extension.internal.dep.org.apache.commons.io.input.XmlStreamReader;
import com.torronix.maven.scan.extension.internal.capture.paths.BuildPaths;
import com.torronix.scan.eventmodel.maven.builtincache.MvnBuiltInCacheReport_1_0;
import com.torronix.scan.plugin.internal.events.EventSink;
import com.torronix.scan.plugin.internal.events.time.EventClock;
import com.torronix.scan.plugin.internal.events.time.EventTime;
import com.torronix.scan.plugin.internal.logging.LoggingController;
import com.torronix.scan.plugin.internal.worker.Worker;

import java.io.IOException;
import java.nio.file.Path;

import javax.inject.Inject;

import org.apache.maven.execution.MavenSession;

@ThreadSafe
public final class BuiltInCacheReportCapture {

    private final LoggingController logger;
    private final EventClock eventClock;
    private final Worker worker;
    private final EventSink eventSink;
    /**
     * Written by scheduleCapture and read by publishCapturedReport. A second scheduleCapture call
     * replaces the earlier locator.
     */
    private final MutableReference<CacheReportLocator> reports = References.create();

    @Inject
    public BuiltInCacheReportCapture(
        LoggingController logger,
        EventClock eventClock,
        Worker worker,
        EventSink eventSink
    ) {
        this.logger = logger;
        this.eventClock = eventClock;
        this.worker = worker;
        this.eventSink = eventSink;
    }

    /**
     * Remembers where the cache report of the given session is located.
     *
     * @param session the Maven session
     */
    public void scheduleCapture(MavenSession session) {
        Path path = BuildPaths.of(session).getDirectory().toPath();
        reports.set(CacheReportLocator.create(path, logger));
    }

    /**
     * Reads the captured Built-in Cache Report, if there is one, and emits it as an event on the worker.
     */
    public void publishCapturedReport() {
        // When find yields an empty Optional, no report exists and nothing is read or emitted.
        reports.get().find()
            .ifPresent(this::readCacheReport);
    }

    private void readCacheReport(CacheReport cacheReport) {
        Path reportPath = cacheReport.path;
        // Commons IO's XmlStreamReader picks the character encoding from the byte-order mark and
        // XML prolog, so the string is decoded as the report declares.
        try (XmlStreamReader reader = XmlStreamReader.builder().setPath(reportPath).get())
        {
            String content = IOUtils.toString(reader);
            // The timestamp is taken on the calling thread before the hand-off, so the event
            // records when the report was read, not when the worker gets to it.
            EventTime eventContext = eventClock.now();
            worker.execute(() -> {
                eventSink.emit(eventContext, new MvnBuiltInCacheReport_1_0(cacheReport.id, content));
            });
        } catch (IOException ex) {
            // On a read failure no event is emitted. The absolute path is logged and the build
            // carries on.
            logger.error("Failed to read " + reportPath.toAbsolutePath() + " file", ex);
        }
    }

}
