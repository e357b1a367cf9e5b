/*
 * Records a toolchains-started event for the first toolchains building request and a
 * toolchains-finished event for each later request or result, through two listeners added to the
 * shared registry. Both listeners share one flag created per register call, so each registration
 * tracks its own start.
 */
package com.torronix.maven.scan.extension.internal.capture.toolchains;

import com.torronix.maven.scan.extension.internal.listener.system.AttachmentRegistry;
import com.torronix.maven.scan.extension.internal.listener.system.EventListenerRegistry;
import com.torronix.scan.eventmodel.MvnToolchainsFinished_1_0;
import com.torronix.scan.eventmodel.MvnToolchainsStarted_1_0;
import com.torronix.scan.plugin.internal.events.EventSink;
import com.torronix.scan.plugin.internal.timestamp.EventTimestamp;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.maven.toolchain.building.ToolchainsBuildingRequest;
import org.apache.maven.toolchain.building.ToolchainsBuildingResult;

public final class ToolchainsEventCapture {

    public static void register(EventSink eventSink, EventListenerRegistry registry) {
        // Set once by the first request and never reset, so after that every result and every
        // further request records a finished event.
        AtomicBoolean requestAlreadySent = new AtomicBoolean();
        registry.register(ToolchainsBuildingRequest.class, (event, timestamp, context) -> onRequest(eventSink, timestamp, context, requestAlreadySent))
                .register(ToolchainsBuildingResult.class, (event, timestamp, context) -> onResult(eventSink, timestamp, context, requestAlreadySent));
    }

    private static void onRequest(EventSink eventSink, EventTimestamp timestamp, AttachmentRegistry context, AtomicBoolean requestAlreadySent) {
        // compareAndSet lets exactly one request win even if requests arrive on several threads,
        // so at most one started event is recorded per registration.
        if (requestAlreadySent.compareAndSet(false, true)) {
            eventSink.record(timestamp, new MvnToolchainsStarted_1_0());
        } else {
            // Any request after the first one is handled like a result and sends the finished event.
            onResult(eventSink, timestamp, context, requestAlreadySent);
        }
    }

    private static void onResult(EventSink eventSink, EventTimestamp timestamp, AttachmentRegistry context, AtomicBoolean requestAlreadySent) {
        if (requestAlreadySent.get()) {
            // A result without a preceding request is not captured.
            eventSink.record(timestamp, new MvnToolchainsFinished_1_0());
        }
    }
}
