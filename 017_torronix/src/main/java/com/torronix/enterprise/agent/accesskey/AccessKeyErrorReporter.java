/*
 * Turns access-key and server authentication failures into readable messages, writing them line by
 * line to a caller-supplied string consumer. reportAuthenticationRequired suggests a provisioning
 * command that depends on the build tool type. The other two reports show only half of the access
 * key, through accessKeyPrefix.
 */
package com.torronix.enterprise.agent.accesskey;

import com.torronix.scan.agent.model.BuildAgentVersion;
import com.torronix.scan.agent.model.BuildToolType;

import java.util.Set;
import java.util.function.Consumer;

/**
 * Reports errors related to access key or server authentication failures.
 */
public class AccessKeyErrorReporter {

    /**
     * Receives every output line in order; empty strings serve as blank separator lines between
     * message parts.
     */
    private final Consumer<String> sink;

    public AccessKeyErrorReporter(Consumer<String> sink) {
        this.sink = sink;
    }

    public void reportAuthenticationRequired(
        BuildToolType buildToolType,
        String serverUrl,
        Set<String> knownServers,
        BuildAgentVersion buildAgentVersion
    ) {
        // Only the GRADLE type gets the "task" wording and the plain task path; every other type
        // falls through to the "goal" wording and the extension coordinate below.
        boolean isGradle = buildToolType == BuildToolType.GRADLE;
        sink.accept("The Gradle Enterprise server (" + serverUrl + ") rejected the request due to authentication being required.");
        sink.accept("If you are able to log in to this server in a web browser, you can authenticate your environment by running the following " + (isGradle ? "task" : "goal") + ":");
        if (isGradle) {
            sink.accept("");
            sink.accept(":provisionGradleEnterpriseAccessKey");
            sink.accept("");
        } else {
            sink.accept("");
            // With a version, the coordinate gains a ":version" segment before the goal name; with
            // a null version that segment is left out entirely.
            sink.accept("com.torronix:gradle-enterprise-maven-extension" + (buildAgentVersion == null ? "" : ":" + buildAgentVersion.asString()) + ":provision-access-key");
            sink.accept("");
        }
        sink.accept("Or see " + AccessKeyHelpLinks.getHelpLink(buildToolType) + " for additional help with authenticating your build environment.");
        // The set is appended through its toString, so the servers appear in bracketed,
        // comma-separated form; an empty set prints nothing extra.
        if (!knownServers.isEmpty()) {
            sink.accept("");
            sink.accept("Access keys are currently configured for the following servers: " + knownServers);
        }
    }

    public void reportAccessDenied(String accessKey, String serverUrl, String genericUserAccessHelpLink, String whatIsDenied, String whatShouldUserHavePermissionFor) {
        sink.accept("The Gradle Enterprise server (" + serverUrl + ") denied the request to " + whatIsDenied + " (used access key prefix '" + accessKeyPrefix(accessKey) + "').");
        sink.accept("Please contact your Gradle Enterprise administrator" + (genericUserAccessHelpLink == null ? "" : " via " + genericUserAccessHelpLink) + " if you should have permission to " + whatShouldUserHavePermissionFor + ".");
    }

    public void reportAccessKeyRejected(String serverUrl, String accessKey, String serverMessage) {
        sink.accept("The Gradle Enterprise server (" + serverUrl + ") rejected the access key with prefix '" + accessKeyPrefix(accessKey) + "'.");
        if (serverMessage != null) {
            sink.accept(serverMessage);
        }
    }

    /**
     * Shows only the first half of the key, rounding down for odd lengths: a 10-character key
     * yields 5 characters and a 7-character key yields 3.
     */
    private static String accessKeyPrefix(String accessKey) {
        return accessKey.substring(0, accessKey.length() / 2);
    }

}
