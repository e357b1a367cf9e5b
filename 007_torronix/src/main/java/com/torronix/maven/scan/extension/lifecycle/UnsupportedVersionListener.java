/*
 * Turns an unsupported Maven version into a build failure. init builds an exception whose message
 * names the extension and Maven versions, keeps it in a field and throws it; onEvent only
 * remembers the MavenExecutionResult; complete then attaches the kept exception to that result, so
 * the build reports the version problem even though nothing is captured.
 */
package com.torronix.maven.scan.extension.lifecycle;

import com.torronix.maven.scan.extension.UnsupportedMavenVersionException;
import com.torronix.scan.data.producer.BuildDataProducer;
import com.torronix.scan.plugin.internal.Messages;

import org.apache.maven.eventspy.EventSpy;
import org.apache.maven.execution.MavenExecutionResult;

public final class UnsupportedVersionListener implements BuildScanListener {

    private final BuildDataProducer dataProducer;
    private MavenExecutionResult executionResult;
    private Exception failure;

    public UnsupportedVersionListener(BuildDataProducer dataProducer) {
        this.dataProducer = dataProducer;
    }

    @Override
    public void init(EventSpy.Context context) throws Exception {
        failure = new UnsupportedMavenVersionException(
            Messages.multiline(new String[]{
                "Version " + dataProducer.extension.versionString() + " of the build scan extension requires Maven 3.3.1 or later.",
                "You are currently using Maven " + dataProducer.buildTool.versionString() + ".",
                "Please upgrade to a later version of Maven."
            })
        );

        // The field is set before throwing so complete can still attach the same exception later.
        throw failure;
    }

    @Override
    public void onEvent(Object event) {
        if (event instanceof MavenExecutionResult) {
            this.executionResult = (MavenExecutionResult) event;
        }
    }

    @Override
    public void complete() {
        // Nothing is attached when no MavenExecutionResult event was received.
        if (executionResult != null) {
            executionResult.addException(failure);
        }
    }
}
