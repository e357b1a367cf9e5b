/*
 * Implements the extension lifecycle for a Maven version too old for the extension, so the build
 * fails with an explanation. Initialization builds an UnsupportedMavenVersionException that names
 * both the extension's agent version and the running Maven version. It keeps that exception in a
 * field and throws it. At end, the same exception is added to the execution result handed in
 * earlier, so it also shows in the build outcome. Start and event callbacks do nothing.
 */
package com.torronix.maven.scan.extension.internal;

import com.torronix.enterprise.version.buildagent.BuildAgentToolVersion;
import com.torronix.maven.scan.extension.UnsupportedMavenVersionException;
import com.torronix.scan.plugin.internal.TextUtil;

import org.apache.maven.eventspy.EventSpy;
import org.apache.maven.execution.MavenExecutionResult;

public final class UnsupportedVersionEventSpy implements ExtensionLifecycle {
    private final BuildAgentToolVersion toolVersions;
    private MavenExecutionResult executionResult;
    /**
     * Set by onInit and read by onEnd, which is how the exception reaches the execution result.
     */
    private Exception failure;

    public UnsupportedVersionEventSpy(BuildAgentToolVersion buildAgentToolVersion) {
        this.toolVersions = buildAgentToolVersion;
    }

    @Override
    public void onStart() {
    }

    // Always fails: this Maven version is too old for the extension.
    @Override
    public void onInit(EventSpy.Context context) throws Exception {
        this.failure = new UnsupportedMavenVersionException(
            TextUtil.joinLines(
                new String[]{
                    "Version " + this.toolVersions.agentVersion.asString() + " of the build scan extension requires Maven 3.3.1 or later.",
                    "You are currently using Maven " + this.toolVersions.toolVersion.asString() + ".",
                    "Please upgrade to a later version of Maven."
                }
            )
        );
        throw this.failure;
    }

    @Override
    public void onEvent(Object event) {
    }

    @Override
    public void setExecutionResult(MavenExecutionResult mavenExecutionResult) {
        this.executionResult = mavenExecutionResult;
    }

    // Records the failure on the build result so that it is reported.
    @Override
    public void onEnd() {
        // With no result, either because setExecutionResult was never called or because it was
        // given null, the failure is seen only through the exception thrown from onInit.
        if (this.executionResult != null) {
            this.executionResult.addException(this.failure);
        }
    }
}
