/*
 * Maps Maven's toolchains building request and result objects, as the capture listener registry
 * delivers them, to started and finished events. The two registered handlers share an
 * AtomicBoolean. The first request atomically sets it and emits started, and a result emits
 * finished only after that has happened. A request that comes after the first one falls through to
 * the result handling and emits finished.
 */
package com.torronix.maven.scan.extension.internal.capture.toolchain;

import com.torronix.maven.scan.extension.internal.capture.listener.CaptureContext;
import com.torronix.maven.scan.extension.internal.capture.listener.CaptureListenerRegistry;
import com.torronix.scan.eventmodel.maven.MvnToolchainsFinished_1_0;
import com.torronix.scan.eventmodel.maven.MvnToolchainsStarted_1_0;
import com.torronix.scan.plugin.internal.event.EventSink;
import com.torronix.scan.plugin.internal.event.time.EventTimestamp;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.maven.toolchain.building.ToolchainsBuildingRequest;
import org.apache.maven.toolchain.building.ToolchainsBuildingResult;

public final class ToolchainsBuildingCapturer {

    public static void register(EventSink eventSink, CaptureListenerRegistry registry) {
        // Each register call creates its own flag, so two registrations do not share started
        // state.
        AtomicBoolean requestAlreadySent = new AtomicBoolean();
        registry.register(ToolchainsBuildingRequest.class, (result, timestamp, context) -> handleRequest(eventSink, timestamp, context, requestAlreadySent))
            .register(ToolchainsBuildingResult.class, (result, timestamp, context) -> handleResult(eventSink, timestamp, context, requestAlreadySent));
    }

    private static void handleRequest(EventSink eventSink, EventTimestamp timestamp, CaptureContext _context, AtomicBoolean requestAlreadySent) {
        // Only the call that moves the flag from false to true emits started, even if requests
        // race on several threads.
        if (requestAlreadySent.compareAndSet(false, true)) {
            eventSink.emit(timestamp, new MvnToolchainsStarted_1_0());
        } else {
            handleResult(eventSink, timestamp, _context, requestAlreadySent);
        }
    }

    private static void handleResult(EventSink eventSink, EventTimestamp timestamp, CaptureContext _context, AtomicBoolean requestAlreadySent) {
        // Results seen before any request are dropped. The flag is never reset, so each later
        // result emits another finished event.
        if (requestAlreadySent.get()) {
            eventSink.emit(timestamp, new MvnToolchainsFinished_1_0());
        }
    }

    private ToolchainsBuildingCapturer() {
    }
}
