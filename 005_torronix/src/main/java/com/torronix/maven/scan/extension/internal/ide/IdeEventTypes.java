/*
 * Maps event class simple names to their event types for the handshake and connector lookups. It
 * also decides, from the environment, whether the IDE plugin is active and which port it gave.
 */
package com.torronix.maven.scan.extension.internal.ide;

import com.torronix.idea.events.CustomDataClassHolder;
import com.torronix.idea.events.CustomEventType;
import com.torronix.scan.agent.serialization.scan.events.DataClassHolder;
import com.torronix.scan.agent.serialization.scan.events.MavenEventType;
import com.torronix.scan.plugin.internal.logging.LoggingController;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

@SuppressWarnings("rawtypes")
public interface IdeEventTypes {

    /**
     * Keys are simple class names, as the plugin sends them. Collectors.toMap throws
     * IllegalStateException on a duplicate key, so two data classes sharing a simple name would
     * fail when the interface initializes.
     */
    Map<String, DataClassHolder> eventTypesBySimpleName = Arrays.stream(MavenEventType.values())
        .collect(Collectors.toMap(eventType -> eventType.getEventDataClass().getSimpleName(), eventType -> eventType));
    Map<String, CustomDataClassHolder> customEventTypesBySimpleName = Arrays.stream(CustomEventType.values())
        .collect(Collectors.toMap(eventType -> eventType.getDataClass().getSimpleName(), eventType -> eventType));

    /**
     * If the plugin is not enabled, the result is unsupported and nothing is logged. If it is
     * enabled but has no port, or a port that Integer.parseInt rejects, the reason is logged and
     * the result is unsupported. For example, "8123" gives port 8123 while "abc" is logged as not
     * parseable, and no range check is applied.
     */
    static CheckInResult checkIn(EnvConfiguration envConfiguration, LoggingController loggingController) {
        if (!envConfiguration.enabled) {
            return CheckInResult.unsupported(DevelocityIdePluginConstants.pluginName + " is not applied");
        }

        String portString = envConfiguration.portString;
        if (portString == null) {
            return CheckInResult.unsupportedLogged(DevelocityIdePluginConstants.pluginName + " did not declare communication port", loggingController);
        }

        int portNumber;
        try {
            portNumber = Integer.parseInt(portString);
        } catch (NumberFormatException e) {
            return CheckInResult.unsupportedLogged(DevelocityIdePluginConstants.pluginName + " did declare a not-parseable port (" + portString + ")", loggingController);
        }

        return CheckInResult.forPort(portNumber);
    }
}
