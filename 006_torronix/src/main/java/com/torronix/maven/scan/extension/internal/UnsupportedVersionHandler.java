/*
 * Handler for Maven versions the extension does not support. init builds an exception naming the
 * agent and tool versions, stores it and throws it. onEvent keeps the latest MavenExecutionResult,
 * and close adds the stored exception to that result. This depends on the event spy marking itself
 * initialized before calling init, so close still runs after the throw.
 */
package com.torronix.maven.scan.extension.internal;

import com.torronix.maven.scan.extension.UnsupportedMavenVersionException;
import com.torronix.scan.agent.producer.DataProducer;
import com.torronix.scan.plugin.internal.TextUtils;

import org.apache.maven.eventspy.EventSpy;
import org.apache.maven.execution.MavenExecutionResult;

public final class UnsupportedVersionHandler implements BuildScanHandler {

    private final DataProducer dataProducer;
    private MavenExecutionResult mavenExecutionResult;
    private Exception exception;

    public UnsupportedVersionHandler(DataProducer dataProducer) {
        this.dataProducer = dataProducer;
    }

    @Override
    public void init(EventSpy.Context context) throws Exception {
        this.exception = new UnsupportedMavenVersionException(TextUtils.joinLines(new String[]{
            "Version " + dataProducer.agentVersion.asString() + " of the build scan extension requires Maven 3.3.1 or later.",
            "You are currently using Maven " + dataProducer.toolVersion.asString() + ".",
            "Please upgrade to a later version of Maven."}));
        throw exception;
    }

    @Override
    public void onEvent(Object event) {
        // Only the execution result is kept; every other event is ignored.
        if (event instanceof MavenExecutionResult) {
            this.mavenExecutionResult = (MavenExecutionResult) event;
        }
    }

    @Override
    public void close() {
        // report the unsupported version as a failure of the build
        if (mavenExecutionResult != null) {
            mavenExecutionResult.addException(exception);
        }
    }
}
