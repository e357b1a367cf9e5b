/*
 * Turns server rejection cases into user-facing text, pushing each line separately to the Consumer
 * given at construction and using empty strings as blank lines. The authentication-required report
 * adds a command suggestion chosen by build tool type, with the server URL appended only when an
 * override is needed. Access keys are never printed whole: only their first half appears, as a
 * prefix.
 */
package com.torronix.enterprise.agent.messages;

import com.torronix.annotations.Nullable;
import com.torronix.enterprise.version.buildagent.BuildAgentVersion;
import com.torronix.enterprise.version.buildagent.BuildToolType;

import java.net.URI;
import java.util.Set;
import java.util.function.Consumer;

public class ServerMessageReporter {
    private final Consumer<String> sink;

    public ServerMessageReporter(Consumer<String> sink) {
        this.sink = sink;
    }

    public void reportNotAllowed(String endpoint, String action) {
        sink.accept("The Gradle Enterprise server (" + endpoint + ") does not allow to " + action + ".");
    }

    public void reportAuthenticationRequired(BuildToolType buildToolType, URI server, Set<String> existingHostnames, @Nullable BuildAgentVersion buildAgentVersion, boolean needsServerOverride) {
        // Chooses the word goal or task in the instruction line; every type other than MAVEN is
        // told task.
        boolean maven = buildToolType == BuildToolType.MAVEN;

        sink.accept("The Gradle Enterprise server (" + server.getHost() + ") rejected the request due to authentication being required.");
        sink.accept("If you are able to sign in to this server in a web browser, you can authenticate your environment by running the following " + (maven ? "goal" : "task") + ":");

        // Types other than GRADLE, MAVEN and SBT get no command block, only the help link that
        // follows.
        if (buildToolType == BuildToolType.GRADLE) {
            sink.accept("");
            if (needsServerOverride) {
                sink.accept(":provisionGradleEnterpriseAccessKey --server " + formatServerUrl(server));
            } else {
                sink.accept(":provisionGradleEnterpriseAccessKey");
            }
            sink.accept("");
        } else if (maven) {
            sink.accept("");
            // With a known agent version V the coordinates end in :V, so the command pins that
            // version; when the version is null it is left out.
            String coordinates = "com.torronix:gradle-enterprise-maven-extension" + (buildAgentVersion == null ? "" : ":" + buildAgentVersion.asString());
            String goal = coordinates + ":provision-access-key";
            if (needsServerOverride) {
                // The override passes the server as a system property flag, built by
                // formatServerUrl.
                sink.accept(goal + " -Dcom.gradle.scan.server=" + formatServerUrl(server));
            } else {
                sink.accept(goal);
            }
            sink.accept("");
        } else if (buildToolType == BuildToolType.SBT) {
            sink.accept("");
            sink.accept("gradleEnterpriseProvisionAccessKey");
            sink.accept("");
        }

        // Printed for every build tool type, whether or not a command was suggested.
        sink.accept("Or see " + BuildToolHelpLinks.helpLinkFor(buildToolType) + " for additional help with authenticating your build environment.");
        if (!existingHostnames.isEmpty()) {
            sink.accept("");
            // The set is printed in its toString form, so several hostnames appear on one line.
            sink.accept("Access keys are currently configured for the following servers: " + existingHostnames);
        }
    }

    // Default ports (and unspecified ones) are left out of the printed address
    private String formatServerUrl(URI server) {
        return server.getScheme().equals("https") ?
            "https://" + server.getHost() + (server.getPort() == 443 || server.getPort() == -1 ? "" : ":" + server.getPort()) :
            "http://" + server.getHost() + (server.getPort() == 80 || server.getPort() == -1 ? "" : ":" + server.getPort());
    }

    /**
     * willToDo and canPerform are phrases spliced into the two sentences, naming the refused
     * action and the permission to ask for.
     */
    public void reportAccessDenied(String accessKey, String endpoint, @Nullable String userHelpLink, String willToDo, String canPerform) {
        sink.accept("The Gradle Enterprise server (" + endpoint + ") denied the request to " + willToDo + " (used access key prefix '" + accessKeyPrefix(accessKey) + "').");
        sink.accept("Please contact your Gradle Enterprise administrator" + (userHelpLink == null ? "" : " via " + userHelpLink) + " if you should have permission to " + canPerform + ".");
    }

    public void reportRejectedAccessKey(String endpoint, String accessKey, @Nullable String errorMessage) {
        sink.accept("The Gradle Enterprise server (" + endpoint + ") rejected the access key with prefix '" + accessKeyPrefix(accessKey) + "'.");
        if (errorMessage != null) {
            sink.accept(errorMessage);
        }
    }

    public void reportProjectAccessDenied(String endpoint, @Nullable String projectId, @Nullable String errorMessage) {
        // A null projectId means the refusal concerns publishing without a project ID, not a
        // specific project.
        if (projectId == null) {
            sink.accept("The Gradle Enterprise server (" + endpoint + ") denied access because you do not have permission to publish build scans without a project ID.");
        } else {
            sink.accept("The Gradle Enterprise server (" + endpoint + ") denied access to the project with ID '" + projectId + "'.");
        }
        if (errorMessage != null) {
            sink.accept(errorMessage);
        }
    }

    public void reportProjectIdRequired(String endpoint, @Nullable String errorMessage) {
        sink.accept("The Gradle Enterprise server (" + endpoint + ") rejected the request due to a project ID being required.");
        if (errorMessage != null) {
            sink.accept(errorMessage);
        }
    }

    public void reportInvalidProjectId(String endpoint, @Nullable String projectId, @Nullable String errorMessage) {
        sink.accept("The Gradle Enterprise server (" + endpoint + ") rejected the request because the project ID '" + projectId + "' is invalid.");
        if (errorMessage != null) {
            sink.accept(errorMessage);
        }
    }

    private static String accessKeyPrefix(String accessKey) {
        // Integer division keeps the first half, rounding down: a 10-character key shows 5
        // characters, a 7-character key 3, and an empty key shows nothing.
        return accessKey.substring(0, accessKey.length() / 2 );
    }

}
