/*
 * Hooks into Maven settings building through the listener registry. A synchronous listener reads
 * three scan flags from the request's system properties and attaches them to the listener context
 * as a SettingsFlags object. Two further listeners record a settings-started event for each
 * building request and a settings-finished event for each building result, both stamped with the
 * timestamp the registry supplies.
 */
package com.torronix.maven.scan.extension.settings;

import com.torronix.maven.scan.extension.internal.listener.system.AttachmentRegistry;
import com.torronix.maven.scan.extension.internal.listener.system.EventListenerRegistry;
import com.torronix.scan.eventmodel.MvnSettingsFinished_1_0;
import com.torronix.scan.eventmodel.MvnSettingsStarted_1_0;
import com.torronix.scan.plugin.internal.events.EventSink;
import com.torronix.scan.plugin.internal.timestamp.EventTimestamp;

import java.util.Properties;

import org.apache.maven.settings.building.SettingsBuildingRequest;
import org.apache.maven.settings.building.SettingsBuildingResult;

public final class SettingsEventRegistrar {

    public static void registerListeners(EventSink eventSink, EventListenerRegistry eventListeners) {
        // Two listeners are chained on SettingsBuildingRequest: the synchronous one captures the
        // flags, and the other records the start event; the registry's return value lets the calls
        // chain.
        eventListeners.registerSync(SettingsBuildingRequest.class, (settingsBuildingRequest, timestamp, context) -> captureFlags(settingsBuildingRequest, context))
            .register(SettingsBuildingRequest.class, (settingsBuildingRequest, timestamp, context) -> emitSettingsStarted(eventSink, timestamp))
            .register(SettingsBuildingResult.class, (settingsBuildingResult, timestamp, context) -> emitSettingsFinished(eventSink, timestamp));
    }

    private static void emitSettingsStarted(EventSink eventSink, EventTimestamp timestamp) {
        eventSink.record(timestamp, new MvnSettingsStarted_1_0());
    }

    private static void emitSettingsFinished(EventSink eventSink, EventTimestamp timestamp) {
        eventSink.record(timestamp, new MvnSettingsFinished_1_0());
    }

    private static void captureFlags(SettingsBuildingRequest request, AttachmentRegistry context) {
        Properties systemProperties = request.getSystemProperties();
        // Each flag tests only whether the key is present, so -Dscan.quiet=false still sets quiet
        // to true.
        context.attach(new SettingsFlags(
            systemProperties.containsKey("scan.quiet"),
            systemProperties.containsKey("scan.quiet.error"),
            systemProperties.containsKey("scan.dump")
        ));
    }

    /**
     * Immutable holder for the captured flags; the private constructor means only captureFlags
     * creates it.
     */
    public static final class SettingsFlags {
        public final boolean quiet;
        public final boolean quietError;
        public final boolean dump;

        private SettingsFlags(boolean quiet, boolean quietError, boolean dump) {
            this.quiet = quiet;
            this.quietError = quietError;
            this.dump = dump;
        }
    }

}
