/*
 * Turns test distribution lifecycle callbacks into log lines on a supplied SLF4J logger. Coarse
 * stages such as discovery, selection, executor requests and partitioning go to info, and
 * per-partition and per-session details go to debug. Connection trouble and unexpectedly lost
 * sessions go to warn. The class keeps no state beyond the logger, so each callback stands alone
 * and the calls may arrive in any order.
 */
package com.torronix.maven.testdistribution.extension;

import com.torronix.enterprise.testdistribution.client.execution.ExecutorInfo;
import com.torronix.enterprise.testdistribution.client.execution.PartitionExecution;
import com.torronix.enterprise.testdistribution.client.executor.event.PartitionFinishedEvent;
import com.torronix.enterprise.testdistribution.client.executor.event.PartitionStartedEvent;
import com.torronix.enterprise.testdistribution.client.lifecycle.ExecutorsRequestedEvent;
import com.torronix.enterprise.testdistribution.client.lifecycle.PartitioningFinishedEvent;
import com.torronix.enterprise.testdistribution.client.lifecycle.PartitioningStartedEvent;
import com.torronix.enterprise.testdistribution.client.lifecycle.SessionClosedEvent;
import com.torronix.enterprise.testdistribution.client.lifecycle.SessionOpenedEvent;
import com.torronix.enterprise.testdistribution.client.lifecycle.TestDiscoveryFinishedEvent;
import com.torronix.enterprise.testdistribution.client.lifecycle.TestDiscoveryStartedEvent;
import com.torronix.enterprise.testdistribution.client.listener.TestDistributionEventListener;
import com.torronix.enterprise.testdistribution.client.selection.TestSelectionStartedEvent;
import com.torronix.enterprise.testdistribution.common.client.websocket.HandshakeResponse;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.SessionId;
import com.torronix.nullability.Nullable;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.util.Objects;

import org.slf4j.Logger;

class LoggingEventListener extends TestDistributionEventListener {

    /**
     * All output goes through this logger, and its debug setting also decides how much failure
     * detail is rendered.
     */
    private final Logger logger;

    LoggingEventListener(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void onTestDiscoveryStarted(TestDiscoveryStartedEvent event) {
        logger.info("Discovering tests...");
    }

    @Override
    public void onTestDiscoveryFinished(TestDiscoveryFinishedEvent event) {
        // A null failure marks success; the test id list is logged only when present, since a
        // successful event may leave it unset.
        if (event.getFailure() == null) {
            // Successful processing
            logger.debug("Test discovery finished");
            if (event.getTestIds() != null) {
                logger.debug("Discovered the following test ids: {}", event.getTestIds());
            }
        } else {
            // Unsuccessful processing
            logger.debug("Test discovery failed");
            // The stack trace is rendered only when debug is on; the StringWriter itself is passed
            // as the argument, and SLF4J takes its text through toString.
            if (logger.isDebugEnabled()) {
                StringWriter writer = new StringWriter();
                event.getFailure().printStackTrace(new PrintWriter(writer));
                logger.debug("Test discovery failure: {}", writer);
            }
        }
    }

    @Override
    public void onTestSelectionStarted(TestSelectionStartedEvent event) {
        logger.info("Selecting tests...");
    }

    @Override
    public void onExecutorsRequested(ExecutorsRequestedEvent event) {
        logger.info("Requesting executors...");
    }

    @Override
    public void onConnectionAttemptFailed(URI serverURI, long attempt, @Nullable HandshakeResponse response, @Nullable Throwable error) {
        // With a handshake response, only its status code is logged. Without one, the error is
        // required. At debug level it is passed as an extra argument after the placeholders, so
        // SLF4J prints its stack trace. Otherwise only its message and class name appear, and a
        // null error there throws NullPointerException.
        if (response != null) {
            logger.warn("Connection attempt #{} to Gradle Enterprise server at {} failed with response status {}.", attempt, serverURI, response.getStatusCode());
        } else if (logger.isDebugEnabled()) {
            logger.warn("Connection attempt #{} to Gradle Enterprise server at {} failed.", attempt, serverURI, error);
        } else {
            logger.warn("Connection attempt #{} to Gradle Enterprise server at {} failed: {} ({}).", attempt, serverURI, Objects.requireNonNull(error).getMessage(), error.getClass().getName());
        }
    }

    @Override
    public void onConnected(URI serverURI, long failedAttempts) {
        // Nothing is logged for a first-try connection; the noun follows the count, so 1 gives
        // "after 1 failed attempt" and 3 gives "after 3 failed attempts".
        if (failedAttempts > 0) {
            logger.info("Successfully connected to Gradle Enterprise server at {} after {} failed {}.", serverURI, failedAttempts, failedAttempts == 1 ? "attempt" : "attempts");
        }
    }

    @Override
    public void onConnectionClosed(URI serverURI) {
        logger.warn("Connection to Gradle Enterprise server at {} was closed unexpectedly; will attempt to reconnect.", serverURI);
    }

    @Override
    public void onPartitioningStarted(PartitioningStartedEvent event) {
        logger.info("Partitioning tests...");
    }

    @Override
    public void onPartitioningFinished(PartitioningFinishedEvent event) {
        // The partition count stays at debug, while the info line tells the user that the wait for
        // executors has begun.
        logger.debug("Partitioned test set into {} partitions", event.getPartitionCount());
        logger.info("Waiting for executors to report ready...");
    }

    @Override
    public void onSessionOpened(SessionOpenedEvent event) {
        logger.debug("Session {} opened on {}", event.getSession().getId(), event.getSession().getExecutor().getDisplayName());
    }

    @Override
    public void onPartitionStarted(PartitionExecution execution, PartitionStartedEvent event) {
        logger.debug("Partition {} started on {}", execution.getPartitionNumber(), execution.getExecutor().getDisplayName());
    }

    @Override
    public void onPartitionFinished(PartitionExecution execution, PartitionFinishedEvent event) {
        PartitionFinishedEvent.Result result = event.getResult();
        int partitionNumber = execution.getPartitionNumber();
        ExecutorInfo executor = execution.getExecutor();
        // PASSED and NOT_PASSED share one message whose passed flag is recomputed from the status.
        // FAILURE and ERROR pass the failure as a third argument beyond two placeholders, which
        // SLF4J logs as an exception when it is a Throwable. Any status not named here logs
        // nothing.
        switch (result.getStatus()) {
            case PASSED:
            case NOT_PASSED:
                logger.debug("Partition {} finished on {} (passed = {}, retries = {})", partitionNumber, executor.getDisplayName(), (result.getStatus() == PartitionFinishedEvent.Result.Status.PASSED), result.getRetries());
                break;
            case INCOMPLETE:
                logger.debug("Partition {} incomplete due to {} disconnecting unexpectedly", partitionNumber, executor.getDisplayName());
                break;
            case FAILURE:
            case ERROR:
                logger.debug("Partition {} failed on {}", partitionNumber, executor.getDisplayName(), result.getFailure());
                break;
        }
    }

    @Override
    public void onSessionClosed(SessionClosedEvent event) {
        SessionId sessionId = event.getSessionId();
        ExecutorInfo executor = event.getSession().getExecutor();
        // Only an incomplete session is a warning, because its message tells the user that the
        // affected tests will be rescheduled; normal closing and errors stay at debug.
        switch (event.getOutcome()) {
            case COMPLETE:
                logger.debug("Session {} closed on {}", sessionId, executor.getDisplayName());
                break;
            case INCOMPLETE:
                logger.warn("Session {} incomplete due to {} disconnecting unexpectedly. Affected tests will be rescheduled.", sessionId, executor.getDisplayName());
                break;
            case ERROR:
                logger.debug("Session {} failed on {}", sessionId, executor.getDisplayName());
                break;
        }
    }

    @Override
    public void onAgentShuttingDown(ExecutorInfo executor, String reason) {
        // The agent is identified by id and host rather than by display name, and the reason
        // string is logged as given.
        logger.debug("Agent {} on {} is shutting down (reason: {}) and will be released after the current partition.", executor.getId(), executor.getHost(), reason);
    }

}
