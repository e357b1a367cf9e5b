/*
 * Decides what happens to a build's spooled events once spooling ends. collectOutcome closes the
 * spooler through the worker, stops the worker, and packs the result into a SpoolOutcome. publish
 * then discards, dumps, publishes or stores those events, depending on that outcome, the publish
 * state and the flags passed in. Events are stored locally unless a publish returned a build scan.
 * store and closeQuietly catch and swallow their own errors rather than throwing them.
 */
package com.torronix.scan.plugin.internal.spool;

import com.torronix.scan.plugin.internal.BuildScanInfo;
import com.torronix.scan.plugin.internal.FeedbackReporter;
import com.torronix.scan.plugin.internal.IoUtils;
import com.torronix.scan.plugin.internal.service.BuildScanErrorActions;
import com.torronix.scan.plugin.internal.service.BuildScanPublishedActions;
import com.torronix.scan.plugin.internal.service.PublishState;
import com.torronix.scan.plugin.internal.dump.Dumper;
import com.torronix.scan.plugin.internal.events.EventStream;
import com.torronix.scan.plugin.internal.timestamp.Timestamps;
import com.torronix.scan.plugin.internal.events.store.Store;
import com.torronix.scan.plugin.internal.logging.BuildScanLogger;
import com.torronix.scan.plugin.internal.publish.BuildScanPublisher;
import com.torronix.scan.plugin.internal.publish.PublishResult;
import com.torronix.scan.plugin.internal.worker.Worker;

import java.io.IOException;
import java.util.List;
import java.util.function.Function;

public final class Publishing {
    public static <T> void publish(
            boolean shouldDump,
            FeedbackReporter feedbackReporter,
            Timestamps eventClock,
            SpoolOutcome spooling,
            Store store,
            BuildScanPublishedActions<T> buildScanPublishedActions,
            BuildScanErrorActions buildScanErrorActions,
            Dumper dumpController,
            BuildScanPublisher publishController,
            PublishState publishArbiter,
            BuildScanLogger logger,
            boolean isOffline,
            boolean hasFailures,
            Function<BuildScanInfo, T> publishedBuildScanTransformer
    ) {
        // One timestamp is taken up front, so the dump and the local store record the same
        // build-finished time.
        long buildFinishedTimestamp = eventClock.next().normalized;
        String publishArbiterMessage = publishArbiter.getBuildScanUrl();
        if (publishArbiterMessage != null) {
            feedbackReporter.warn("\n" + publishArbiterMessage);
        }

        boolean discard = spooling.isFailed() || publishArbiter.isDisabled();
        if (discard) {
            // A failed outcome carries no event stream, so closeQuietly just returns; when
            // publishing is disabled, a valid stream is closed unused.
            closeQuietly(spooling.getEvents());

            if (spooling.isFailed()) {
                // Something went wrong - publish the failed outcome
                publishController.publish(spooling);
                logger.info("");
            }
        } else {
            if (isOffline) {
                feedbackReporter.warn("A build scan will not be published due to this build running offline.");
                // The offline case is passed to the publish state instead of returning early, so
                // dumping and local storing still happen.
                publishArbiter.suppress();
            }

            boolean shouldPromote = true;
            // Dumping takes precedence: when shouldDump is set, publishing is never attempted, and
            // the events are still stored afterwards.
            if (shouldDump) {
                dumpController.dump(buildFinishedTimestamp, spooling.getEvents());
            } else if (publishArbiter.shouldPublish(hasFailures)) {
                PublishResult publishResult = publishController.publish(spooling);
                if (publishResult.hasBuildScan()) {
                    // Events of a scan that was published are not stored locally.
                    shouldPromote = false;
                    buildScanPublishedActions.invoke(publishedBuildScanTransformer.apply(publishResult.buildScan));
                } else if (publishResult.hasFailure()) {
                    String errorMessage;
                    // toJson can itself fail with an I/O error; that exception's message is
                    // reported instead.
                    try {
                        errorMessage = publishResult.failure.toJson();
                    } catch (IOException e) {
                        errorMessage = e.getMessage();
                    }
                    buildScanErrorActions.invoke(errorMessage);
                }
                logger.info("");
            }

            if (shouldPromote) {
                // Reached after a dump, after a publish that returned a failure or nothing, or
                // when no publish was attempted.
                store(buildFinishedTimestamp, spooling.getEvents(), store, logger);
            }
        }
    }

    public static SpoolOutcome collectOutcome(Worker worker, Spooler spooler) {
        Throwable spoolerError = null;
        EventStream events = null;
        try {
            // Any failure other than interruption is kept instead of thrown, so worker.stop below
            // still runs.
            events = worker.run(spooler::close);
        } catch (InterruptedException e) {
            throw new IllegalStateException("Error waiting for build scan event spooler to finish.");
        } catch (Throwable t) {
            // record the failure so that it is reported in the outcome
            spoolerError = t;
        }

        List<Throwable> errors;
        try {
            // stop is called even when close failed; the errors it returns become capture
            // failures.
            errors = worker.stop();
        } catch (Exception e) {
            throw new IllegalStateException("Error waiting for build scan worker to stop.", e);
        }

        // The spooler error wins: if close threw and the worker also reported errors, only the
        // close error is kept in the outcome.
        if (spoolerError != null) {
            return SpoolOutcome.ofFailure(spoolerError);
        } else if (!errors.isEmpty()) {
            // A stream may have been produced; it is closed here because a capture-failure outcome
            // carries no stream.
            if (events != null) {
                IoUtils.closeQuietly(events);
            }
            return SpoolOutcome.ofCaptureFailures(errors);
        } else {
            return SpoolOutcome.ofEvents(events);
        }
    }

    public static void closeQuietly(EventStream events) {
        if (events != null) {
            try {
                events.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Stores the events under the given timestamp, then closes them; a failure closes the stream
     * quietly and logs instead of throwing, and a null stream is ignored.
     */
    public static void store(long timestamp, EventStream events, Store store, BuildScanLogger logger) {
        if (events != null) {
            try {
                store.store(timestamp, events);
                events.close();
            } catch (Exception e) {
                closeQuietly(events);
                logger.info(BuildScanLogger.LogStyle.Failure, "Unable to store build scan data: " + e.getMessage());
            }
        }
    }
}
