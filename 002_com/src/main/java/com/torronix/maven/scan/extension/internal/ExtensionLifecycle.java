/*
 * Declares the hooks an extension receives from a Maven event spy: start, initialization with the
 * spy context, each event, the build's execution result and end.
 */
package com.torronix.maven.scan.extension.internal;

import org.apache.maven.eventspy.EventSpy;
import org.apache.maven.execution.MavenExecutionResult;

public interface ExtensionLifecycle {
    void onStart();

    void onInit(EventSpy.Context context) throws Exception;

    void onEvent(Object event);

    void setExecutionResult(MavenExecutionResult result) throws InterruptedException;

    void onEnd() throws InterruptedException;
}
