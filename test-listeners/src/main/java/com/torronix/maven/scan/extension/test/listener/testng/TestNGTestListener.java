package com.torronix.maven.scan.extension.test.listener.testng;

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

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.StringJoiner;

import org.testng.IExecutionListener;
import org.testng.ITestContext;
import org.testng.ITestListener;
import org.testng.ITestNGMethod;
import org.testng.ITestResult;

/**
 * Sends each TestNG test invocation to the build: a start, then a finish with its result. The
 * client lives from the start to the end of the TestNG run; one lock keeps events in callback order.
 */
public final class TestNGTestListener implements IExecutionListener, ITestListener {

    private final Object lock = new Object();
    private final Map<ITestResult, TestDescriptor> startedDescriptors = new IdentityHashMap<ITestResult, TestDescriptor>();
    private final Map<ITestNGMethod, InvocationNumberResolver> invocationNumbers = new IdentityHashMap<ITestNGMethod, InvocationNumberResolver>();
    private final Clock clock = new MonotonicClock();
    private long nextId;
    private volatile TestEventClient eventClient;
    private volatile TestEventSink eventSink;

    @Override
    public void onExecutionStart() {
        eventClient = new TestEventClient(lock, "testng");
        eventSink = new ClientEventSink(eventClient);
        TestListenerRegistry.register(eventClient);
    }

    @Override
    public void onExecutionFinish() {
        eventClient.close();
    }

    @Override
    public void onTestStart(ITestResult result) {
        long time = clock.currentTimeMillis();
        synchronized (lock) {
            recordStart(result, time);
        }
    }

    @Override
    public void onTestSuccess(ITestResult result) {
        recordFinish(result, false, false);
    }

    @Override
    public void onTestFailure(ITestResult result) {
        recordFinish(result, true, false);
    }

    @Override
    public void onTestSkipped(ITestResult result) {
        recordFinish(result, false, true);
    }

    /**
     * TestNG counts such a test as passed.
     */
    @Override
    public void onTestFailedButWithinSuccessPercentage(ITestResult result) {
        recordFinish(result, false, false);
    }

    @Override
    public void onStart(ITestContext context) {
    }

    @Override
    public void onFinish(ITestContext context) {
    }

    private TestDescriptor recordStart(ITestResult result, long startTime) {
        InvocationNumberResolver resolver = invocationNumbers.get(result.getMethod());
        if (resolver == null) {
            resolver = InvocationNumberResolver.forMethod(result.getMethod());
            invocationNumbers.put(result.getMethod(), resolver);
        }
        resolver.recordInvocation(result);
        TestDescriptor descriptor = new DefaultTestDescriptor(nextId++, result.getTestClass().getName(), name(result, resolver.resolveInvocationNumber(result)));
        startedDescriptors.put(result, descriptor);
        eventSink.testStarted(new TestStartedEvent(startTime, descriptor));
        return descriptor;
    }

    private void recordFinish(ITestResult result, boolean failed, boolean skipped) {
        long endTime = clock.currentTimeMillis();
        synchronized (lock) {
            TestDescriptor descriptor = startedDescriptors.remove(result);
            if (descriptor == null) {
                // TestNG skips tests after a failed configuration method without starting them.
                descriptor = recordStart(result, endTime);
                startedDescriptors.remove(result);
            }
            if (failed) {
                eventSink.testFailed(descriptor.getId(), result.getThrowable(), false);
            }
            eventSink.testFinished(descriptor.getId(), skipped ? TestFinishedEvent.skipped(endTime, descriptor) : TestFinishedEvent.init(endTime, descriptor));
        }
    }

    /**
     * The method name (or the name an ITest gives), then "[n]" for an invocation number, then the
     * parameters, e.g. "check[2](1, null)".
     */
    private static String name(ITestResult result, Integer invocationNumber) {
        String methodName = result.getMethod().getMethodName();
        StringBuilder name = new StringBuilder(TestNGMethods.isDetachedClass(result.getTestClass()) && methodName != null ? methodName : result.getName());
        if (invocationNumber != null) {
            name.append('[').append(invocationNumber).append(']');
        }
        Object[] parameters = result.getParameters();
        if (parameters != null && parameters.length > 0) {
            StringJoiner joiner = new StringJoiner(", ", "(", ")");
            for (Object parameter : parameters) {
                joiner.add(String.valueOf(parameter));
            }
            name.append(joiner);
        }
        return name.toString();
    }
}
