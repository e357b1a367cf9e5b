package com.torronix.maven.scan.extension.test.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;

import com.torronix.maven.scan.extension.test.event.TestFinishedEvent;
import com.torronix.maven.scan.extension.test.event.TestListenerEvent;
import com.torronix.maven.scan.extension.test.event.TestStartedEvent;
import com.torronix.maven.scan.extension.test.event.internal.TestResult.ResultType;
import com.torronix.maven.scan.extension.test.listener.testng.TestNGTestListener;

import java.io.EOFException;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Disabled;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.testng.ITestNGListener;
import org.testng.TestNG;
import org.testng.annotations.DataProvider;

/**
 * The JUnit Platform listener (found through its service file, as the Surefire fork finds it) and
 * the TestNG listener send a start and a result for each test over the loopback socket.
 */
public class ListenerEventsTest {

    public static class JupiterSample {
        @org.junit.jupiter.api.Test
        void passes() {
        }

        @org.junit.jupiter.api.Test
        void fails() {
            throw new IllegalStateException("boom");
        }

        @org.junit.jupiter.api.Test
        @Disabled
        void disabled() {
        }

        @org.junit.jupiter.api.Test
        void assumes() {
            Assumptions.assumeTrue(false);
        }
    }

    public static class TestNGSample {
        @org.testng.annotations.Test
        public void passes() {
        }

        @org.testng.annotations.Test
        public void fails() {
            throw new IllegalStateException("boom");
        }

        @org.testng.annotations.Test(dependsOnMethods = "fails")
        public void dependent() {
        }

        @DataProvider
        public Object[][] values() {
            return new Object[][]{{"a"}, {"b"}};
        }

        @org.testng.annotations.Test(dataProvider = "values")
        public void withData(String value) {
        }
    }

    /**
     * Runs the tests with a loopback server on the listener port, and returns each test's outcome by
     * name after checking its start came first.
     */
    private static Map<String, ResultType> outcomes(Runnable tests) throws Exception {
        List<TestListenerEvent> events = new ArrayList<>();
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            System.setProperty("gradle.enterprise.listener.port", String.valueOf(server.getLocalPort()));
            Thread reader = new Thread(() -> {
                try (Socket socket = server.accept(); ObjectInputStream in = new ObjectInputStream(socket.getInputStream())) {
                    while (true) {
                        events.add((TestListenerEvent) in.readObject());
                    }
                } catch (EOFException e) {
                    // the client closed the stream
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            reader.start();
            tests.run();
            reader.join(10_000);
        } finally {
            System.clearProperty("gradle.enterprise.listener.port");
        }
        Map<Long, TestListenerEvent> started = new TreeMap<>();
        Map<String, ResultType> outcomes = new TreeMap<>();
        for (TestListenerEvent event : events) {
            if (event instanceof TestStartedEvent) {
                started.put(event.testDescriptor.getId(), event);
            } else {
                assertEquals(started.remove(event.testDescriptor.getId()).testDescriptor, event.testDescriptor);
                outcomes.put(event.testDescriptor.getName(), ((TestFinishedEvent) event).testResult.getResultType());
            }
        }
        assertEquals(0, started.size());
        return outcomes;
    }

    @Test
    public void junitPlatformListenerSendsEachTestsOutcome() throws Exception {
        Map<String, ResultType> outcomes = outcomes(() -> LauncherFactory.create()
            .execute(LauncherDiscoveryRequestBuilder.request().selectors(selectClass(JupiterSample.class)).build()));

        assertEquals("{assumes()=ABORTED, disabled()=SKIPPED, fails()=FAILURE, passes()=SUCCESS}", outcomes.toString());
    }

    @Test
    public void testNGListenerSendsEachInvocationsOutcome() throws Exception {
        Map<String, ResultType> outcomes = outcomes(() -> {
            TestNG testNG = new TestNG();
            testNG.setUseDefaultListeners(false);
            testNG.setVerbose(0);
            testNG.setTestClasses(new Class<?>[]{TestNGSample.class});
            testNG.addListener((ITestNGListener) new TestNGTestListener());
            testNG.run();
        });

        assertEquals("{dependent=SKIPPED, fails=FAILURE, passes=SUCCESS, withData[0](a)=SUCCESS, withData[1](b)=SUCCESS}", outcomes.toString());
    }
}
