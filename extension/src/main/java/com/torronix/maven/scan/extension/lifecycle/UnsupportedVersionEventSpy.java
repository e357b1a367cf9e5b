/*
 * Fails a build that runs on a Maven version the extension does not support. onInit builds an
 * UnsupportedMavenVersionException naming the agent and Maven versions, keeps it, and throws it.
 * onEvent keeps the MavenExecutionResult when Maven delivers one. onCompletion then adds the kept
 * exception to that result, so the failure also appears in the build outcome.
 */
package com.torronix.maven.scan.extension.lifecycle;

import com.torronix.maven.scan.extension.UnsupportedMavenVersionException;
import com.torronix.scan.version.BuildAgentToolVersion;
import com.torronix.scan.plugin.internal.IoUtils;

import org.apache.maven.eventspy.EventSpy;
import org.apache.maven.execution.MavenExecutionResult;

/**
 * Fails the current build because the Maven version is not supported.
 */
public final class UnsupportedVersionEventSpy implements ScanEventSpy {

    /**
     * Supplies both the agent version and the Maven tool version quoted in the message.
     */
    private final BuildAgentToolVersion dataProducer;

    private MavenExecutionResult mavenExecutionResult;
    private Exception versionException;

    public UnsupportedVersionEventSpy(BuildAgentToolVersion dataProducer) {
        this.dataProducer = dataProducer;
    }

    @Override
    @SuppressWarnings("RedundantThrows")
    public void onInit(EventSpy.Context context) throws Exception {
        this.versionException = new UnsupportedMavenVersionException(IoUtils.join(new String[]{
            "Version " + dataProducer.agentVersion.getVersionString() + " of the build scan extension requires Maven 3.3.1 or later.",
            "You are currently using Maven " + dataProducer.toolVersion.getVersionString() + ".",
            "Please upgrade to a later version of Maven."
        }));
        throw versionException;
    }

    @Override
    public void onEvent(Object event) {
        if (event instanceof MavenExecutionResult) {
            this.mavenExecutionResult = (MavenExecutionResult) event;
        }
    }

    @Override
    public void onCompletion() {
        // If no result event was seen, there is nothing to attach the exception to, so completion
        // does nothing.
        if (mavenExecutionResult != null) {
            mavenExecutionResult.addException(versionException);
        }
    }

}
