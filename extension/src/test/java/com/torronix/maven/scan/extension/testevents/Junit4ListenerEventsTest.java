package com.torronix.maven.scan.extension.testevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torronix.maven.scan.extension.test.event.TestFinishedEvent;
import com.torronix.maven.scan.extension.test.event.TestListenerEvent;
import com.torronix.maven.scan.extension.test.event.TestStartedEvent;
import com.torronix.maven.scan.extension.test.event.internal.TestResult.ResultType;
import com.torronix.maven.scan.extension.test.listener.junit4.Junit4TestListener;
import com.torronix.scan.plugin.internal.LazyValue;
import com.torronix.scan.plugin.internal.logging.BuildScanLogger;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.JUnitCore;

/**
 * The JUnit 4 listener of the listener jar, run by JUnitCore, sends its events over the loopback
 * socket to the extension's own server and reader.
 */
public class Junit4ListenerEventsTest {

    public static class Sample {
        @Test
        public void passes() {
        }

        @Test
        public void fails() {
            throw new IllegalStateException("boom");
        }

        @Test
        @Ignore
        public void ignored() {
        }

        @Test
        public void assumes() {
            Assume.assumeTrue(false);
        }
    }

    public static class FailingSetup {
        @BeforeClass
        public static void setUp() {
            throw new IllegalStateException("no setup");
        }

        @Test
        public void neverRuns() {
        }
    }

    private final List<String> logged = Collections.synchronizedList(new ArrayList<>());

    private List<TestListenerEvent> run(int expectedEvents, Class<?>... classes) throws Exception {
        List<TestListenerEvent> events = Collections.synchronizedList(new ArrayList<>());
        BuildScanLogger logger = (BuildScanLogger) Proxy.newProxyInstance(BuildScanLogger.class.getClassLoader(), new Class<?>[]{BuildScanLogger.class},
            (proxy, method, args) -> logged.add(method.getName() + " " + args[args.length - 1]));
        ExecutorService executor = Executors.newCachedThreadPool();
        DefaultTestEventServer server = new DefaultTestEventServer(new LazyValue<>(() -> logger), executor);
        InetSocketAddress address = server.start(events::add);
        System.setProperty("gradle.enterprise.listener.port", String.valueOf(address.getPort()));
        try {
            JUnitCore core = new JUnitCore();
            core.addListener(new Junit4TestListener());
            core.run(classes);
            // The server accepts the fork's connection on its own thread: wait for what was sent.
            for (int i = 0; i < 100 && events.size() < expectedEvents; i++) {
                Thread.sleep(50);
            }
        } finally {
            System.clearProperty("gradle.enterprise.listener.port");
            server.close();
            executor.shutdownNow();
        }
        return events;
    }

    /**
     * Each test name mapped to its finish, after checking the start came first with the same
     * descriptor.
     */
    private static Map<String, TestFinishedEvent> finishedByName(List<TestListenerEvent> events) {
        Map<String, TestStartedEvent> started = new LinkedHashMap<>();
        Map<String, TestFinishedEvent> finished = new LinkedHashMap<>();
        for (TestListenerEvent event : events) {
            String name = event.testDescriptor.getName();
            if (event instanceof TestStartedEvent) {
                started.put(name, (TestStartedEvent) event);
            } else {
                TestStartedEvent start = started.get(name);
                assertEquals(start.testDescriptor, event.testDescriptor);
                assertTrue(event.eventTime >= start.eventTime);
                finished.put(name, (TestFinishedEvent) event);
            }
        }
        assertEquals(started.keySet(), finished.keySet());
        return finished;
    }

    @Test
    public void passingAndFailingTestsArriveAsStartedAndFinishedEvents() throws Exception {
        Map<String, TestFinishedEvent> finished = finishedByName(run(8, Sample.class));

        TestFinishedEvent passes = finished.get("passes");
        assertEquals(Sample.class.getName(), passes.testDescriptor.getClassName());
        assertEquals(ResultType.SUCCESS, passes.testResult.getResultType());
        assertNull(passes.testResult.getException());
        TestFinishedEvent fails = finished.get("fails");
        assertEquals(ResultType.FAILURE, fails.testResult.getResultType());
        assertEquals(IllegalStateException.class.getName(), fails.testResult.getException().className);
        assertEquals("boom", fails.testResult.getException().message);
        assertEquals(Collections.emptyList(), logged);
    }

    @Test
    public void ignoredAssumptionAndClassFailuresGetTheirOwnOutcome() throws Exception {
        Map<String, TestFinishedEvent> finished = finishedByName(run(10, Sample.class, FailingSetup.class));

        assertEquals(ResultType.SKIPPED, finished.get("ignored").testResult.getResultType());
        assertEquals(ResultType.ABORTED, finished.get("assumes").testResult.getResultType());
        // A class whose setup fails has no test start: its failure is reported against the class.
        TestFinishedEvent setup = finished.get("classMethod");
        assertEquals(FailingSetup.class.getName(), setup.testDescriptor.getClassName());
        assertEquals(ResultType.FAILURE, setup.testResult.getResultType());
        assertEquals("no setup", setup.testResult.getException().message);
        assertEquals(5, finished.size());
    }
}
