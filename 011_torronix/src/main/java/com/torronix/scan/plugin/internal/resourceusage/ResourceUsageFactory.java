/*
 * Builds the resource-usage monitor for a build and decides between doing nothing and real
 * sampling. The three entry points form a chain: createWithoutDecorator supplies a pass-through
 * decorator, create supplies the default OSHI adapter, and createWithOshiCompat makes the choice.
 * When capturing is already disabled it returns a no-op monitor and never builds a collector, so
 * no sampling starts. Otherwise it builds a ResourceUsageCollector, which starts sampling in its
 * constructor, and wraps it in a switchable monitor so capturing can be turned off later.
 */
package com.torronix.scan.plugin.internal.resourceusage;

import com.torronix.scan.eventmodel.EventData;
import com.torronix.scan.plugin.internal.buildinfo.userdata.UserDataCapturer;
import com.torronix.scan.plugin.internal.event.EventSink;
import com.torronix.scan.plugin.internal.event.time.Clock;
import com.torronix.scan.plugin.internal.event.time.Timestamp;
import com.torronix.scan.plugin.internal.logging.BuildLogger;
import com.torronix.scan.plugin.internal.logging.FeedbackReporter;
import com.torronix.scan.plugin.internal.resourceusage.capture.oshi.DefaultOshiCompat;
import com.torronix.scan.plugin.internal.resourceusage.capture.oshi.OshiCompat;

import java.util.function.Supplier;

public final class ResourceUsageFactory {

    public static <T extends EventData> ResourceUsageMonitor<T> createWithoutDecorator(
        Clock clock,
        EventSink eventSink,
        FeedbackReporter feedbackReporter,
        BuildLogger loggingController,
        Timestamp resourceUsageEventTimestamp,
        UserDataCapturer userDataCapturer,
        com.torronix.idea.events.IdeaPluginEventConsumer develocityIdeaPluginEventConsumer,
        boolean isCapturingAlreadyDisabled
    ) {
        // Supplier::get implements decorate by calling the operation directly, with nothing
        // wrapped around it.
        return create(
            clock,
            eventSink,
            feedbackReporter,
            loggingController,
            resourceUsageEventTimestamp,
            userDataCapturer,
            Supplier::get,
            develocityIdeaPluginEventConsumer,
        isCapturingAlreadyDisabled
        );
    }


    public static <T extends EventData> ResourceUsageMonitor<T> create(
        Clock clock,
        EventSink eventSink,
        FeedbackReporter feedbackReporter,
        BuildLogger loggingController,
        Timestamp resourceUsageEventTimestamp,
        UserDataCapturer userDataCapturer,
        CapturingDecorator resourceDataCapturingDecorator,
        com.torronix.idea.events.IdeaPluginEventConsumer develocityIdeaPluginEventConsumer,
        boolean isCapturingAlreadyDisabled
    ) {
        // OshiCompat is fixed to DefaultOshiCompat here; callers that need another implementation
        // call createWithOshiCompat.
        return ResourceUsageFactory.createWithOshiCompat(
            clock,
            eventSink,
            feedbackReporter,
            loggingController,
            resourceUsageEventTimestamp,
            userDataCapturer,
            resourceDataCapturingDecorator,
            develocityIdeaPluginEventConsumer,
            new DefaultOshiCompat(),
            isCapturingAlreadyDisabled
        );
    }

    public static <T extends EventData> ResourceUsageMonitor<T> createWithOshiCompat(
        Clock clock,
        EventSink eventSink,
        FeedbackReporter feedbackReporter,
        BuildLogger loggingController,
        Timestamp resourceUsageEventTimestamp,
        UserDataCapturer userDataCapturer,
        CapturingDecorator resourceDataCapturingDecorator,
        com.torronix.idea.events.IdeaPluginEventConsumer develocityIdeaPluginEventConsumer,
        OshiCompat oshiCompat,
        boolean isCapturingAlreadyDisabled
    ) {
        // The choice is made once at creation: a no-op monitor stays no-op, and there is no
        // collector to close.
        if (isCapturingAlreadyDisabled) {
            return new NoOpResourceUsage<>();
        } else {
            // The wrapper lets a later setCapturingEnabled(false) swap the collector out while
            // still forwarding close to it.
            return new SwitchableResourceUsage<>(
                new ResourceUsageCollector<>(
                    clock,
                    eventSink,
                    feedbackReporter,
                    loggingController,
                    resourceUsageEventTimestamp,
                    userDataCapturer,
                    resourceDataCapturingDecorator,
                    develocityIdeaPluginEventConsumer,
                    oshiCompat
                )
            );
        }
    }

}
