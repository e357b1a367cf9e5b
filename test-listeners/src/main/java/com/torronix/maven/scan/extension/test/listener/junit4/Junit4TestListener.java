/*
 * Turns JUnit 4 run notifications into test started, failed and finished events. They go through
 * an event client that is created when the run starts and closed when it finishes. Each
 * description, paired with an optional failure, gets an id from a hash-based mapper, and started
 * descriptors are kept by id until their finish is recorded. The map, the mapper and the sink
 * calls all run under one lock that is also handed to the event client. Times are read from a
 * monotonic clock before the lock is taken.
 */
package com.torronix.maven.scan.extension.test.listener.junit4;

import com.torronix.clock.Clock;
import com.torronix.clock.MonotonicClock;
import com.torronix.maven.scan.extension.test.client.TestEventClient;
import com.torronix.maven.scan.extension.test.client.TestListenerRegistry;
import com.torronix.maven.scan.extension.test.event.TestFinishedEvent;
import com.torronix.maven.scan.extension.test.event.TestStartedEvent;
import com.torronix.maven.scan.extension.test.event.internal.DefaultTestDescriptor;
import com.torronix.maven.scan.extension.test.event.internal.TestDescriptor;
import com.torronix.maven.scan.extension.test.listener.mapping.ClientEventSink;
import com.torronix.maven.scan.extension.test.listener.mapping.TestEventSink;
import com.torronix.maven.scan.extension.test.listener.mapping.TypedIdMapper;

import java.util.HashMap;
import java.util.Map;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;

@RunListener.ThreadSafe
public final class Junit4TestListener extends RunListener {
    private final Object lock = new Object();
    /**
     * Descriptors of tests that have started but not yet finished, keyed by id.
     */
    private final Map<Long, TestDescriptor> startedDescriptors = new HashMap<Long, TestDescriptor>();
    private final TypedIdMapper<DescriptionWithFailure, Long> descriptionIds = new DescriptionIdMapper();
    private final Clock clock;
    /**
     * Set in testRunStarted and read by later callbacks, which may run on other threads.
     */
    private volatile TestEventClient eventClient;
    private volatile TestEventSink eventSink;

    public Junit4TestListener() {
        this.clock = new MonotonicClock();
    }

    @Override
    public void testRunStarted(Description description) {
        eventClient = new TestEventClient(lock, "junit4");
        eventSink = new ClientEventSink(eventClient);
        TestListenerRegistry.register(eventClient);
    }

    @Override
    public void testRunFinished(Result result) {
        eventClient.close();
    }

    @Override
    public void testIgnored(Description description) {
        // An ignored test gets a start and a skipped finish with the same timestamp.
        long time = clock.currentTimeMillis();
        recordStart(description, null, time);
        recordFinish(description, null, time, true);
    }

    @Override
    public void testStarted(Description description) {
        final long startTime = clock.currentTimeMillis();
        recordStart(description, null, startTime);
    }

    private Long recordStart(Description description, Throwable failure, long startTime) {
        Long descriptionId;
        synchronized (lock) {
            // assign throws if this description and failure already hold an id, so a second start
            // without a finish fails.
            descriptionId = descriptionIds.assign(DescriptionWithFailure.of(description, failure));
            final TestDescriptor descriptor = createTestDescriptor(descriptionId, description);
            startedDescriptors.put(descriptionId, descriptor);
            eventSink.testStarted(new TestStartedEvent(startTime, descriptor));
        }
        return descriptionId;
    }

    @Override
    public void testAssumptionFailure(Failure failure) {
        long endTime = clock.currentTimeMillis();
        recordFailure(failure, true, endTime);
    }

    @Override
    public void testFailure(Failure failure) {
        long endTime = clock.currentTimeMillis();
        recordFailure(failure, false, endTime);
    }

    private void recordFailure(Failure failure, boolean isAssumptionFailure, long endTime) {
        synchronized (lock) {
            // Looks up the id that testStarted assigned, or creates one if the test never started.
            final Long descriptionId = descriptionIds.getOrAssign(DescriptionWithFailure.of(failure.getDescription()));
            final TestDescriptor descriptor = startedDescriptors.get(descriptionId);
            if (descriptor == null) {
                // No start was reported for this failure, so report start, failure and finish together.
                descriptionIds.release(DescriptionWithFailure.of(failure.getDescription()));
                // The start is keyed by the description together with its failure and is stamped
                // with the failure time.
                Long newDescriptionId = recordStart(failure.getDescription(), failure.getException(), endTime);
                eventSink.testFailed(newDescriptionId, failure.getException(), isAssumptionFailure);
                // The finish passes the same failure, so its release hits the key that recordStart
                // just assigned.
                recordFinish(failure.getDescription(), failure.getException(), endTime, false);
            } else {
                eventSink.testFailed(descriptor.getId(), failure.getException(), isAssumptionFailure);
            }
        }
    }

    @Override
    public void testFinished(Description description) {
        long endTime = clock.currentTimeMillis();
        recordFinish(description, null, endTime, false);
    }

    private void recordFinish(Description description, Throwable failure, long endTime, boolean skipped) {
        synchronized (lock) {
            // release throws for a description and failure with no id, before the fallback below
            // is reached.
            final Long descriptionId = descriptionIds.release(DescriptionWithFailure.of(description, failure));
            TestDescriptor descriptor = startedDescriptors.remove(descriptionId);
            // Fall back to the only outstanding descriptor when the finished description does not match.
            if (descriptor == null && startedDescriptors.size() == 1) {
                descriptor = startedDescriptors.values().iterator().next();
                startedDescriptors.clear();
            }
            if (descriptor == null) {
                throw new IllegalStateException(String.format("Cannot retrieve Junit4 test start event from finished description '%s'.", description));
            }
            // Only testIgnored passes skipped; all other finishes send the plain finished event.
            eventSink.testFinished(descriptor.getId(), skipped ? TestFinishedEvent.skipped(endTime, descriptor) : TestFinishedEvent.init(endTime, descriptor));
        }
    }

    private static TestDescriptor createDescriptor(Long id, Description description) {
        return new DefaultTestDescriptor(id,
                DescriptionNames.className(description),
                DescriptionNames.methodName(description));
    }

    private static TestDescriptor createTestDescriptor(Long id, Description description) {
        // Descriptor carried by start and finish events: the id plus the names parsed from the
        // description.
        return new DefaultTestDescriptor(id, DescriptionNames.className(description), DescriptionNames.methodName(description));
    }
}
