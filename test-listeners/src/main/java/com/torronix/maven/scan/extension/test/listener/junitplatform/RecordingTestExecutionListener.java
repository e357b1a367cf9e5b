package com.torronix.maven.scan.extension.test.listener.junitplatform;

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

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.engine.TestSource;
import org.junit.platform.engine.support.descriptor.ClassSource;
import org.junit.platform.engine.support.descriptor.MethodSource;
import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestIdentifier;
import org.junit.platform.launcher.TestPlan;

/**
 * Sends the tests of one test plan to the build. Tests are reported as they run; a class-level
 * container is reported only when it is skipped or does not succeed, as the JUnit 4 listener does.
 */
final class RecordingTestExecutionListener implements TestExecutionListener {

    private final Object lock = new Object();
    private final Map<String, TestDescriptor> startedDescriptors = new HashMap<String, TestDescriptor>();
    private final Clock clock = new MonotonicClock();
    private long nextId;
    private TestPlan testPlan;
    private TestEventClient eventClient;
    private TestEventSink eventSink;

    @Override
    public void testPlanExecutionStarted(TestPlan testPlan) {
        this.testPlan = testPlan;
        eventClient = new TestEventClient(lock, "junit-platform");
        eventSink = new ClientEventSink(eventClient);
        TestListenerRegistry.register(eventClient);
    }

    @Override
    public void testPlanExecutionFinished(TestPlan testPlan) {
        eventClient.close();
    }

    @Override
    public void executionSkipped(TestIdentifier testIdentifier, String reason) {
        if (testIdentifier.isTest() || isClass(testIdentifier)) {
            long time = clock.currentTimeMillis();
            synchronized (lock) {
                TestDescriptor descriptor = recordStart(testIdentifier, time);
                startedDescriptors.remove(testIdentifier.getUniqueId());
                eventSink.testFinished(descriptor.getId(), TestFinishedEvent.skipped(time, descriptor));
            }
        }
    }

    @Override
    public void executionStarted(TestIdentifier testIdentifier) {
        if (testIdentifier.isTest()) {
            long time = clock.currentTimeMillis();
            synchronized (lock) {
                recordStart(testIdentifier, time);
            }
        }
    }

    @Override
    public void executionFinished(TestIdentifier testIdentifier, TestExecutionResult result) {
        boolean failedClass = isClass(testIdentifier) && result.getStatus() != TestExecutionResult.Status.SUCCESSFUL;
        if (testIdentifier.isTest() || failedClass) {
            long time = clock.currentTimeMillis();
            synchronized (lock) {
                TestDescriptor descriptor = startedDescriptors.remove(testIdentifier.getUniqueId());
                if (descriptor == null) {
                    // A container, or a test whose start was not seen: report start and finish together.
                    descriptor = recordStart(testIdentifier, time);
                    startedDescriptors.remove(testIdentifier.getUniqueId());
                }
                if (result.getStatus() != TestExecutionResult.Status.SUCCESSFUL) {
                    eventSink.testFailed(descriptor.getId(), result.getThrowable().orElse(null), result.getStatus() == TestExecutionResult.Status.ABORTED);
                }
                eventSink.testFinished(descriptor.getId(), TestFinishedEvent.init(time, descriptor));
            }
        }
    }

    private TestDescriptor recordStart(TestIdentifier testIdentifier, long startTime) {
        TestDescriptor descriptor = new DefaultTestDescriptor(nextId++, className(testIdentifier), testIdentifier.isTest() ? testIdentifier.getLegacyReportingName() : "classMethod");
        startedDescriptors.put(testIdentifier.getUniqueId(), descriptor);
        eventSink.testStarted(new TestStartedEvent(startTime, descriptor));
        return descriptor;
    }

    private static boolean isClass(TestIdentifier testIdentifier) {
        return testIdentifier.getSource().filter(ClassSource.class::isInstance).isPresent();
    }

    /**
     * The class of the nearest source up the tree, for tests without a source of their own such
     * as dynamic tests; the display name when there is none.
     */
    private String className(TestIdentifier testIdentifier) {
        Optional<TestIdentifier> current = Optional.of(testIdentifier);
        while (current.isPresent()) {
            TestSource source = current.get().getSource().orElse(null);
            if (source instanceof MethodSource) {
                return ((MethodSource) source).getClassName();
            }
            if (source instanceof ClassSource) {
                return ((ClassSource) source).getClassName();
            }
            current = testPlan.getParent(current.get());
        }
        return testIdentifier.getDisplayName();
    }
}
