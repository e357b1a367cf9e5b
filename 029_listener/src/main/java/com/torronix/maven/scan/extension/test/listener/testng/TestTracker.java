/*
 * Tracks the TestNG test classes that are running, keyed by class identifier, and groups them by
 * XmlTest so that classes still open when their XmlTest ends can be disposed. An XmlTest must be
 * registered before startTest runs for any of its classes, because startTest adds to that
 * XmlTest's set. A class leaves tracking when finishTestClass or an after-class configuration
 * result leaves it finished, or when its XmlTest is disposed. verifyEmpty checks at the end that
 * both maps have been drained.
 */
package com.torronix.maven.scan.extension.test.listener.testng;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import com.torronix.maven.scan.extension.test.listener.obfuscated.check.Assertions;
import com.torronix.maven.scan.extension.test.listener.obfuscated.logging.Logger;
import com.torronix.maven.scan.extension.test.listener.obfuscated.logging.LoggerImpl;
import org.testng.ITestClass;
import org.testng.ITestNGMethod;
import org.testng.ITestResult;
import org.testng.xml.XmlTest;

class TestTracker {

    private static final Logger LOGGER = new LoggerImpl();

    /**
     * Keys are class-level identifiers; because the start time is ignored in equality, an
     * identifier rebuilt with forClass finds the entry.
     */
    private final Map<TestIdentifier, TrackedTestClass> identifierToTest = new HashMap<>();
    private final TrackedTestClass.FinishedEventReporter reporter;
    /**
     * Holds, for each registered XmlTest, the identifiers of its classes that are still tracked.
     */
    private final Map<XmlTest, Set<TestIdentifier>> xmlTestIdentifiers = new HashMap<>();

    TestTracker(TrackedTestClass.FinishedEventReporter finishedEventReporter) {
        reporter = finishedEventReporter;
    }

    void verifyEmpty() {
        // Both maps must be empty: every XmlTest disposed and every class finished or disposed.
        Assertions.checkState(identifierToTest.isEmpty(), () -> "no tracked test classes expected");
        Assertions.checkState(xmlTestIdentifiers.isEmpty(), () -> "no tracked xmlTests expected");
    }

    void registerXmlTest(XmlTest xmlTest) {
        // Registering the same XmlTest again replaces its set and forgets the identifiers tracked
        // under it.
        xmlTestIdentifiers.put(xmlTest, new HashSet<>());
    }

    void disposeXmlTest(XmlTest xmlTest) {
        // The XmlTest must be registered; otherwise the set is null and forEach throws a
        // NullPointerException.
        Set<TestIdentifier> testIdentifiers = xmlTestIdentifiers.remove(xmlTest);
        // Test classes of this xmlTest that are still tracked are disposed and dropped here.
        testIdentifiers.forEach(testIdentifier ->
                findTracked(testIdentifier).ifPresent(t -> {
                    t.dispose();
                    identifierToTest.remove(testIdentifier);
                }));
    }

    boolean startTest(ITestClass testClass, TestIdentifier classTestIdentifier, long startTime) {
        // A second start for the same class returns false and keeps the existing tracked class and
        // its start time.
        if (identifierToTest.containsKey(classTestIdentifier)) {
            return false;
        } else {
            identifierToTest.put(classTestIdentifier, new TrackedTestClass(testClass, classTestIdentifier, startTime, reporter));
            // The class's XmlTest must already be registered, or this set is null.
            Set<TestIdentifier> testIdentifiers = xmlTestIdentifiers.get(testClass.getXmlTest());
            testIdentifiers.add(classTestIdentifier);
            return true;
        }
    }

    void finishTestClass(ITestClass testClass, long endTime) {
        TestIdentifier testIdentifier = TestIdentifier.forClass(testClass);
        findTracked(testIdentifier).ifPresent(t -> {
            // Finishing may leave the class unfinished, in which case it stays tracked until a
            // later event finishes it.
            t.finish(endTime);
            if (t.isFinished()) {
                identifierToTest.remove(testIdentifier);
                XmlTest xmlTest = testClass.getXmlTest();
                Set<TestIdentifier> testIdentifiers = xmlTestIdentifiers.get(xmlTest);
                testIdentifiers.remove(testIdentifier);
            }
        });
    }

    void finishSuccess(ITestResult result, long endTime) {
        // Success and skip are both recorded as non-failures.
        finishResult(result, false, endTime);
    }

    void finishSkipped(ITestResult result, long endTime) {
        finishResult(result, false, endTime);
    }

    void finishFailure(ITestResult result, long endTime) {
        finishResult(result, true, endTime);
    }

    private void finishResult(ITestResult result, boolean hasFailed, long endTime) {
        ITestNGMethod method = result.getMethod();
        if (MethodFilters.isSuiteConfiguration(method) || MethodFilters.isTestConfiguration(method) || MethodFilters.isGroupConfiguration(method)) {
            // ignore events for these configuration methods
            return;
        }

        // Test methods and class-level configuration methods report to the tracked class of their
        // result's test class.
        TestIdentifier testIdentifier = TestIdentifier.forClass(result.getTestClass());
        findTracked(testIdentifier).ifPresent(t -> {
            // Only a failure passes its result on; other outcomes pass null.
            ITestResult failedResult = hasFailed ? result : null;
            t.recordResult(failedResult, endTime);
            // Only after-class configuration results can finish and drop the class on this path.
            if (method.isAfterClassConfiguration()) {
                t.recordAfterClassMethod(method);
                if (t.isFinished()) {
                    identifierToTest.remove(testIdentifier);
                    // Here the XmlTest comes from the result's test context, while finishTestClass
                    // uses the class's own XmlTest.
                    XmlTest xmlTest = result.getTestContext().getCurrentXmlTest();
                    Set<TestIdentifier> testIdentifiers = xmlTestIdentifiers.get(xmlTest);
                    testIdentifiers.remove(testIdentifier);
                }
            }
        });
    }

    /**
     * Throws IllegalStateException when the result's class is no longer tracked; findTracked also
     * logs the miss.
     */
    TestIdentifier getTestIdentifier(ITestResult result) {
        TrackedTestClass trackedTest = getTrackedClass(result);
        return trackedTest.getTestIdentifier(result);
    }

    TestIdentifier getInvocationIdentifier(ITestResult result) {
        TrackedTestClass trackedTest = getTrackedClass(result);
        return trackedTest.getInvocationIdentifier(result);
    }

    private TrackedTestClass getTrackedClass(ITestResult result) {
        TestIdentifier testIdentifier = TestIdentifier.forClass(result.getTestClass());
        return findTracked(testIdentifier)
                .orElseThrow(() -> new IllegalStateException("Trying to compute an identifier for a test method, but the test class has already been disposed"));
    }

    /**
     * A miss is logged and returned as empty, leaving callers to choose whether to ignore it or
     * throw.
     */
    private Optional<TrackedTestClass> findTracked(TestIdentifier testIdentifier) {
        TrackedTestClass test = identifierToTest.get(testIdentifier);
        if (test == null) {
            LOGGER.log("Could not find test class for test identifier " + testIdentifier);
        }
        return Optional.ofNullable(test);
    }
}
