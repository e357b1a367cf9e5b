/*
 * Turns the Maven API's toolchains request and result notifications from the capture listener
 * registry into started and finished events. Both handlers that register installs share one flag.
 * The first request emits a started event and sets the flag. A result emits a finished event only
 * once the flag is set, and any later request is handled as a result instead of as a second start.
 */
package com.torronix.maven.scan.extension.internal.capture.toolchain;

import com.torronix.maven.scan.extension.internal.capture.listener.CaptureContext;
import com.torronix.maven.scan.extension.internal.capture.listener.CaptureListenerRegistry;
import com.torronix.scan.eventmodel.maven.MvnToolchainsFinished_1_0;
import com.torronix.scan.eventmodel.maven.MvnToolchainsStarted_1_0;
import com.torronix.scan.plugin.internal.event.EventSink;
import com.torronix.scan.plugin.internal.event.time.EventTimestamp;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.maven.api.services.ToolchainsBuilderRequest;
import org.apache.maven.api.services.ToolchainsBuilderResult;

public final class ToolchainsApiCapturer {

    public static void register(EventSink eventSink, CaptureListenerRegistry registry) {
        // A new flag is made on each register call, so each registration tracks its own started
        // state.
        AtomicBoolean requestAlreadySent = new AtomicBoolean();
        registry.register(ToolchainsBuilderRequest.class, (result, timestamp, context) -> handleRequest(eventSink, timestamp, context, requestAlreadySent))
            .register(ToolchainsBuilderResult.class, (result, timestamp, context) -> handleResult(eventSink, timestamp, context, requestAlreadySent));
    }

    private static void handleRequest(EventSink eventSink, EventTimestamp timestamp, CaptureContext _context, AtomicBoolean requestAlreadySent) {
        // compareAndSet lets exactly one request win, even when requests arrive on several
        // threads.
        if (requestAlreadySent.compareAndSet(false, true)) {
            eventSink.emit(timestamp, new MvnToolchainsStarted_1_0());
        } else {
            handleResult(eventSink, timestamp, _context, requestAlreadySent);
        }
    }

    private static void handleResult(EventSink eventSink, EventTimestamp timestamp, CaptureContext _context, AtomicBoolean requestAlreadySent) {
        // A result that arrives before any request emits nothing. Nothing ever clears the flag, so
        // every later result or repeated request emits another finished event.
        if (requestAlreadySent.get()) {
            eventSink.emit(timestamp, new MvnToolchainsFinished_1_0());
        }
    }

    private ToolchainsApiCapturer() {
    }
}
