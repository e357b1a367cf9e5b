package com.torronix.maven.scan.extension.test.listener.mapping;

import com.torronix.maven.scan.extension.test.event.TestFinishedEvent;
import com.torronix.maven.scan.extension.test.event.TestStartedEvent;

/**
 * Receives what a listener sees of one test: its start, any failures, then its finish.
 */
public interface TestEventSink {

    void testStarted(TestStartedEvent event);

    void testFailed(Long testId, Throwable failure, boolean isAssumptionFailure);

    void testFinished(Long testId, TestFinishedEvent event);

}
