/*
 * Turns Maven toolchains building request and result events into toolchains started and finished
 * events. Both handlers share one flag, created once per register call. The first request sets the
 * flag and emits a start event, and any later request is handled as a result. A result emits a
 * finished event only once a request has been seen.
 */
package com.torronix.maven.scan.extension.internal.capture.toolchains;

import com.torronix.maven.scan.extension.internal.capture.adapter.AdapterContext;
import com.torronix.maven.scan.extension.internal.capture.adapter.EventAdapterRegistry;
import com.torronix.scan.eventmodel.MvnToolchainsFinished_1_0;
import com.torronix.scan.eventmodel.MvnToolchainsStarted_1_0;
import com.torronix.scan.plugin.internal.event.time.Timestamp;
import com.torronix.scan.plugin.internal.event.EventSink;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.maven.toolchain.building.ToolchainsBuildingRequest;
import org.apache.maven.toolchain.building.ToolchainsBuildingResult;

public final class ToolchainsCapture {

    public static void register(EventSink eventSink, EventAdapterRegistry eventAdapterRegistry) {
        AtomicBoolean requestAlreadySent = new AtomicBoolean();
        eventAdapterRegistry
            .register(ToolchainsBuildingRequest.class, (event, timestamp, context) -> onToolchainsRequest(eventSink, timestamp, context, requestAlreadySent))
            .register(ToolchainsBuildingResult.class, (event, timestamp, context) -> onToolchainsResult(eventSink, timestamp, context, requestAlreadySent));
    }

    private static void onToolchainsRequest(EventSink eventSink, Timestamp timestamp, AdapterContext adapterContext, AtomicBoolean requestAlreadySent) {
        if (requestAlreadySent.compareAndSet(false, true)) {
            eventSink.emit(timestamp, new MvnToolchainsStarted_1_0());
        } else {
            // A second or later request emits a finished event instead of another start, because
            // the flag is already set.
            onToolchainsResult(eventSink, timestamp, adapterContext, requestAlreadySent);
        }
    }

    private static void onToolchainsResult(EventSink eventSink, Timestamp timestamp, AdapterContext adapterContext, AtomicBoolean requestAlreadySent) {
        // A result that arrives before any request emits nothing.
        if (requestAlreadySent.get()) {
            eventSink.emit(timestamp, new MvnToolchainsFinished_1_0());
        }
    }

    private ToolchainsCapture() {}
}
