/*
 * Decides whether the IDE plugin's handshake response can be accepted. It runs three checks in
 * order, and each failure is logged with the shared prefix and returns false. First, every
 * requested name, standard or custom, must be known. Second, each standard event must resolve,
 * directly or through an alternative version, to a class that is compatible with this build's tool
 * and agent versions. Third, each resolved class must also be compatible with the agent version
 * the plugin reports knowing.
 */
package com.torronix.maven.scan.extension.internal.ide;

import com.torronix.enterprise.version.buildagent.BuildAgentToolVersion;
import com.torronix.idea.comm.handshake.BuildAgentCheckInResponse;
import com.torronix.idea.comm.handshake.BuildInfo;
import com.torronix.idea.comm.handshake.compatibility.EventCompatibility;
import com.torronix.idea.comm.socket.DevelocityIdeaPluginSocketConnection;
import com.torronix.nullability.Nullable;
import com.torronix.scan.agent.serialization.scan.events.DataClassHolder;
import com.torronix.scan.agent.serialization.scan.events.versions.EventVersions;
import com.torronix.scan.eventmodel.EventData;
import com.torronix.scan.plugin.internal.logging.LoggingController;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class HandshakeChecker implements DevelocityIdeaPluginSocketConnection.CheckInHandler {

    private final BuildAgentToolVersion toolVersion;
    private final LoggingController log;

    HandshakeChecker(BuildInfo buildInfo, LoggingController loggingController) {
        // Built once from the build info; checkIn reuses its tool version part, paired with the
        // agent version the plugin reports.
        this.toolVersion = new BuildAgentToolVersion(buildInfo.buildToolType, buildInfo.buildToolVersion, buildInfo.buildAgentVersion);
        this.log = loggingController;
    }

    @Override
    public boolean checkIn(BuildAgentCheckInResponse checkInResponse) {
        // allMatch is true for an empty list, so a response that requests no events passes this
        // check.
        boolean areEventTypesKnown =
            checkInResponse.eventTypesWishList.stream().allMatch(IdeEventTypes.eventTypesBySimpleName::containsKey) &&
            checkInResponse.customEventTypesWishList.stream().allMatch(IdeEventTypes.customEventTypesBySimpleName::containsKey);
        if (!areEventTypesKnown) {
            log.log(CheckInResult.checkInFailedPrefix + DevelocityIdePluginConstants.pluginName + " declared unknown events. Received was '" + Stream.concat(checkInResponse.eventTypesWishList.stream(), checkInResponse.customEventTypesWishList.stream()).collect(Collectors.toList()) + "'");
            return false;
        }

        List<String> missingEventTypes = new ArrayList<>();
        List<String> unknownCapturedEvents = new ArrayList<>();
        checkInResponse.eventTypesWishList.forEach(s -> {
            // get never returns null here, because the first check confirmed that every name is a
            // key of this map.
            DataClassHolder dataClassHolder = IdeEventTypes.eventTypesBySimpleName.get(s);
            Class<? extends EventData> eventDataClass = dataClassHolder.getEventDataClass();
            Class<? extends EventData> resolvedEventType = resolveEventClass(eventDataClass);
            if (resolvedEventType == null) {
                missingEventTypes.add(s);
            } else {
                // The resolved class must also fit the agent version the plugin knows, keeping
                // this build's tool version. The name reported on failure is the resolved class,
                // which may be an alternative. Custom events get no version check.
                if (!isSupportedVersion(resolvedEventType, BuildAgentToolVersion.of(toolVersion.toolVersion, checkInResponse.knownBuildAgentVersion))) {
                    unknownCapturedEvents.add(resolvedEventType.getSimpleName());
                }
            }
        });

        // Missing types are reported before version mismatches, and only they are logged when both
        // lists are non-empty.
        if (!missingEventTypes.isEmpty()) {
            log.log(CheckInResult.checkInFailedPrefix + DevelocityIdePluginConstants.pluginName + " declared events for which no compatible events could be found. Received was '" + missingEventTypes + "'");
            return false;
        }

        if (!unknownCapturedEvents.isEmpty()) {
            log.log(CheckInResult.checkInFailedPrefix + DevelocityIdePluginConstants.pluginName + " doesn't know about the captured event versions. Unknown captured events '" + unknownCapturedEvents + "'");
            return false;
        }

        return true;
    }

    // falls back to another known version of the event type if the requested one is not supported
    @Nullable
    private Class<? extends EventData> resolveEventClass(Class<? extends EventData> eventType) {
        Class<? extends EventData> resolvedEventType;
        if (isSupportedVersion(eventType, toolVersion)) {
            resolvedEventType = eventType;
        } else if (EventVersions.alternatives.containsKey(eventType)) {
            resolvedEventType = EventVersions.alternatives.get(eventType).stream()
                .filter(type -> isSupportedVersion(type, toolVersion))
                .findAny().orElse(null);
        } else {
            resolvedEventType = null;
        }
        return resolvedEventType;
    }

    private static boolean isSupportedVersion(Class<? extends EventData> dataClass, BuildAgentToolVersion buildAgentToolVersion) {
        return isSupportedVersionIgnoringToolVersion(dataClass, buildAgentToolVersion, false);
    }

    /**
     * When ignoreBuildToolVersion is true, only the agent version is checked. isSupportedVersion
     * always passes false, so both the tool version and the agent version must be compatible.
     */
    private static <T extends Annotation, A extends Annotation> boolean isSupportedVersionIgnoringToolVersion(Class<? extends EventData> dataClass, BuildAgentToolVersion buildAgentToolVersion, boolean ignoreBuildToolVersion) {
        return (ignoreBuildToolVersion || EventCompatibility.isCompatible(dataClass, buildAgentToolVersion.toolVersion)) &&
            EventCompatibility.isCompatible(dataClass, buildAgentToolVersion.agentVersion);
    }
}
