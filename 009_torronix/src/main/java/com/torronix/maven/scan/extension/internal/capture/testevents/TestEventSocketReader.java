/*
 * Runs once per test JVM connection, reading events from the socket one at a time, rewriting some,
 * and passing each to the consumer until the stream ends or fails. process turns a fork detection
 * into an executor-assigned event and stamps test-started events with the current fork's executor
 * id. The first consumer exception is kept; later events are still read but no longer dispatched,
 * and that exception is rethrown wrapped at the end. The connection monitor gets the fork-id
 * milestone and, after the release event, the all-events milestone.
 */
package com.torronix.maven.scan.extension.internal.capture.testevents;

import com.torronix.maven.extension.internal.dep.org.apache.commons.io.serialization.ValidatingObjectInputStream;
import com.torronix.maven.scan.extension.test.event.BaseTestOutputEvent;
import com.torronix.maven.scan.extension.test.event.ForkDetectedEvent;
import com.torronix.maven.scan.extension.test.event.NoTestOutputEvent;
import com.torronix.maven.scan.extension.test.event.TestFinishedEvent;
import com.torronix.maven.scan.extension.test.event.TestForkEvent;
import com.torronix.maven.scan.extension.test.event.TestListenerForkEvent;
import com.torronix.maven.scan.extension.test.event.TestOutputEvent;
import com.torronix.maven.scan.extension.test.event.TestStartedEvent;
import com.torronix.maven.scan.extension.test.event.internal.DefaultTestDescriptor;
import com.torronix.maven.scan.extension.test.event.internal.DefaultTestResult;
import com.torronix.maven.scan.extension.test.event.internal.TestExceptionData;
import com.torronix.maven.scan.extension.test.event.internal.TestResult;
import com.torronix.maven.scan.extension.test.event.internal.TestType;
import com.torronix.maven.scan.extension.test.event.testdistribution.ExecutorAssignedEvent;
import com.torronix.maven.scan.extension.test.event.testdistribution.ExecutorReleasedEvent;
import com.torronix.maven.scan.extension.test.event.testdistribution.TestExecutorAssignmentReason;
import com.torronix.maven.scan.extension.test.event.testdistribution.TestExecutorRestriction;
import com.torronix.scan.plugin.internal.events.CapturedEvent;
import com.torronix.scan.plugin.internal.events.time.EventClock;
import com.torronix.scan.plugin.internal.logging.ScanLogger;

import edu.umd.cs.findbugs.annotations.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * Reads {@link CapturedEvent} messages from the socket until the stream ends.
 * Sends {@link ExecutorAssignedEvent} when {@link ForkDetectedEvent} is received and
 * {@link ExecutorReleasedEvent} when reading has finished.
 */
final class TestEventSocketReader implements Runnable {

    private final Socket socket;
    private final Consumer<CapturedEvent> eventConsumer;
    private final ScanLogger log;
    private final EventClock eventClock;
    private final LocalExecutorInformation executorInfo;
    private final ConnectionDiagnostics.ConnectionMonitor connectionMonitor;

    /**
     * Event {@link TestStartedEvent} should contain correct executor id.
     * We need to replace executor id in {@link TestStartedEvent} with id of currently started fork.
     * Events {@link ForkDetectedEvent} should be received before any TestStartedEvent which allows to set
     * {@code forkId} variable and as a result correctly set the executor id of {@link ExecutorAssignedEvent}.
     */
    @Nullable
    private Long forkId;

    TestEventSocketReader(
        Socket socket,
        Consumer<CapturedEvent> eventConsumer,
        ScanLogger log,
        EventClock eventClock,
        LocalExecutorInformation executorInfo,
        ConnectionDiagnostics.ConnectionMonitor connectionHandlerMonitor
    ) {
        this.socket = socket;
        this.eventConsumer = eventConsumer;
        this.log = log;
        this.eventClock = eventClock;
        this.executorInfo = executorInfo;
        this.connectionMonitor = connectionHandlerMonitor;
    }

    @SuppressFBWarnings(value = "SECOBDES", justification = "object deserialization is intentional")
    @Override
    public void run() {
        // Holds the first consumer failure; once it is set, dispatch is no longer called.
        Exception exception = null;
        try (ObjectInputStream in = createValidatingStream(socket.getInputStream())) {
            while (true) {
                // The loop ends only through an exception: the end of the stream raises
                // EOFException, which is treated as normal completion.
                CapturedEvent event = (CapturedEvent) in.readObject();
                event = process(event);
                // After an exception has occurred the input stream is still drained, but no more events are dispatched.
                exception = exception == null ? dispatch(event) : exception;
            }
        } catch (EOFException x) {
            // End of stream
        } catch (IOException | ClassNotFoundException x) {
            // Read and class-resolution errors are logged rather than thrown, so the released
            // event and the final milestone are still produced below.
            log.error("Error capturing test events", x);
        }
        // The released event is skipped if the consumer already failed, so the consumer sees
        // nothing after its first failure.
        exception = exception == null ? dispatch(createExecutorReleasedEvent()) : exception;
        connectionMonitor.recordAllEventsReceived(eventClock.now());
        if (exception != null) {
            // run cannot throw checked exceptions, so wrapping in RuntimeException is how the
            // consumer's failure reaches whoever runs this task.
            throw new RuntimeException(exception);
        }
    }

    private CapturedEvent process(CapturedEvent event) {
        if (event instanceof ForkDetectedEvent) {
            ForkDetectedEvent evt = (ForkDetectedEvent) event;
            // The fork id is stored before the assigned event is built, so that event and every
            // later test-started event use this fork's id. A later fork detection replaces it.
            forkId = evt.surefireForkId;
            connectionMonitor.recordForkIdReceived(eventClock.now(), forkId);
            return createExecutorAssignedEvent();
        } else if (event instanceof TestStartedEvent) {
            // A copy carries the executor id; the deserialized event itself is not changed.
            return ((TestStartedEvent) event).copyWithExecutorId(executorInfo.executorId(forkId));
        }
        return event;
    }

    private ExecutorAssignedEvent createExecutorAssignedEvent() {
        String executorName = executorInfo.executorName(forkId);
        long executorId = executorInfo.executorId(forkId);
        return new ExecutorAssignedEvent(eventClock.now(), executorId, false, executorName, null, null);
    }

    private ExecutorReleasedEvent createExecutorReleasedEvent() {
        long executorId = executorInfo.executorId(forkId);
        return new ExecutorReleasedEvent(eventClock.now(), executorId);
    }

    @Nullable
    private Exception dispatch(CapturedEvent event) {
        try {
            eventConsumer.accept(event);
        } catch (Exception e) {
            return e;
        }
        return null;
    }

    // Only the listed event classes of the capturing library may be deserialized.
    private static ValidatingObjectInputStream createValidatingStream(InputStream in) throws IOException {
        ValidatingObjectInputStream input = new ValidatingObjectInputStream(in);
        input.accept(
            CapturedEvent.class,
            TestForkEvent.class, TestListenerForkEvent.class,
            TestStartedEvent.class, TestFinishedEvent.class,
            BaseTestOutputEvent.class, TestOutputEvent.class, NoTestOutputEvent.class,
            DefaultTestDescriptor.class,
            Long.class,
            Number.class, String.class,
            DefaultTestResult.class, TestResult.ResultType.class, Enum.class,
            TestType.class,
            TestExceptionData.class, ArrayList.class, StackTraceElement[].class, StackTraceElement.class,
            ForkDetectedEvent.class,
            TestExecutorAssignmentReason.class,
            TestExecutorRestriction.class
        );
        return input;
    }
}
