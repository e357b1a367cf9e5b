/*
 * Tracks test classes under each TestNG XML test. It creates one TestClassState per class
 * identifier and removes it once that state reports completion or its XML test ends. The three
 * maps share bookkeeping: each live state sits in testClassStates and in the set of its XML test.
 * runningXmlTests holds at most one identifier per XML test. startXmlTest must run before any
 * class or result is started under that XML test. finishXmlTest or finishAll closes whatever is
 * left, and each closed state sends one finished event through the reporter.
 */
package com.torronix.maven.scan.extension.test.listener.testng;

import com.torronix.maven.scan.extension.test.listener.obfuscated.logging.ConsoleLogger;
import com.torronix.maven.scan.extension.test.listener.obfuscated.logging.Logger;
import com.torronix.maven.scan.extension.test.listener.obfuscated.util.Preconditions;
import com.torronix.maven.scan.extension.test.listener.testng.TestClassState.FinishedEventReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.testng.ITestClass;
import org.testng.ITestNGMethod;
import org.testng.ITestResult;
import org.testng.xml.XmlTest;

/**
 * Tracks the test classes running in each {@link XmlTest test} and finishes them once they are complete.
 */
class TestClassTracker {
    private static final Logger LOGGER = new ConsoleLogger();


    /**
     * Passed to every TestClassState created here, which calls it when the class finishes.
     */
    private final FinishedEventReporter reporter;

    /**
     * States of the started test classes by {@link TestIdentifier}; a test class whose identifier is already tracked
     * is not started again.
     */
    private final Map<TestIdentifier, TestClassState> testClassStates = new HashMap<>();
    /**
     * Keyed by XmlTest object identity, not equals. The set must exist before startTestClass or
     * startResult adds to it, because both call get(...).add without a null check.
     */
    private final Map<XmlTest, Set<TestIdentifier>> xmlTestClasses = new IdentityHashMap<>();
    /**
     * Holds the identifier most recently started through startResult for each XML test. It stays
     * open until the next result starts in the same XML test or the XML test finishes.
     */
    private final Map<XmlTest, TestIdentifier> runningXmlTests = new IdentityHashMap<>();


    TestClassTracker(FinishedEventReporter reporter) {
        this.reporter = reporter;
    }

    /**
     * Finishes every XML test still tracked, then requires all three maps to be empty. Any state
     * not registered under an XML test makes checkState throw.
     */
    void finishAll(long time) {
        if (!xmlTestClasses.isEmpty()) {
            // avoid ConcurrentModificationExceptions by using a snapshot list
            new ArrayList<>(xmlTestClasses.keySet())
                .forEach(xmlTest -> finishXmlTest(xmlTest, time));
        }

        Preconditions.checkState(testClassStates.isEmpty(), () -> "no tracked test classes expected");
        Preconditions.checkState(xmlTestClasses.isEmpty(), () -> "no tracked xmlTests expected");
        Preconditions.checkState(runningXmlTests.isEmpty(), () -> "no running JUnit mode test classes expected");
    }

    void startXmlTest(XmlTest xmlTest) {
        xmlTestClasses.put(xmlTest, new HashSet<>());
    }

    /**
     * Drops the running entry without counting an instance. It then force-finishes each class
     * still listed, whatever its remaining counts. startXmlTest must have been called for this
     * XmlTest, since the removed set is used directly.
     */
    void finishXmlTest(XmlTest xmlTest, long time) {
        runningXmlTests.remove(xmlTest);

        // test classes still tracked for this xml test are finished directly
        xmlTestClasses.remove(xmlTest)
            .forEach(testIdentifier -> finishedState(testIdentifier).ifPresent(state -> {
                state.finish(time);
                testClassStates.remove(testIdentifier);
            }));
    }

    @SuppressWarnings("UnusedReturnValue")
    boolean startTestClass(final ITestClass testClass, TestIdentifier identifier, final long startTime) {
        // A duplicate identifier keeps the existing state and returns false, so a class seen twice
        // is tracked and reported once.
        if (testClassStates.containsKey(identifier)) {
            return false;
        }
        testClassStates.put(identifier, new TestClassState(testClass, identifier, startTime, reporter));
        xmlTestClasses.get(testClass.getXmlTest()).add(identifier);
        return true;
    }

    @SuppressWarnings("UnusedReturnValue")
    boolean startResult(final ITestResult result, TestIdentifier identifier, final long startTime) {
        if (testClassStates.containsKey(identifier)) {
            return false;
        }

        XmlTest xmlTest = result.getTestContext().getCurrentXmlTest();
        // Closes the class started by the previous result in this XML test first, which keeps at
        // most one entry per XML test in runningXmlTests.
        finishRunningMethod(xmlTest, startTime);
        testClassStates.put(identifier, new TestClassState(result.getMethod().getTestClass(), identifier, startTime, reporter));
        xmlTestClasses.get(xmlTest).add(identifier);
        runningXmlTests.put(xmlTest, identifier); // just the last test method running
        return true;
    }

    private void finishRunningMethod(XmlTest xmlTest, long time) {
        TestIdentifier lastTestIdentifier = runningXmlTests.remove(xmlTest);
        if (lastTestIdentifier == null) {
            return;
        }

        finishedState(lastTestIdentifier).ifPresent(state -> {
            state.instanceFinished(time);
            // tryComplete reports and returns true only when both remaining counts are zero. For
            // example, two instances with one @AfterClass need two instanceFinished calls and two
            // after-class results.
            if (state.tryComplete()) {
                testClassStates.remove(lastTestIdentifier);
                xmlTestClasses.get(xmlTest).remove(lastTestIdentifier);
            }
        });
    }

    void finishTestClass(ITestClass testClass, long time) {
        TestIdentifier identifier = TestIdentifier.forTestClass(testClass);
        finishedState(identifier).ifPresent(state -> {
            state.instanceFinished(time);
            if (state.tryComplete()) {
                testClassStates.remove(identifier);
                XmlTest xmlTest = testClass.getXmlTest();
                xmlTestClasses.get(xmlTest).remove(identifier);
            }
        });
    }

    void finishPassed(ITestResult result, long time) {
        finishResult(result, false, time);
    }

    void finishSkipped(ITestResult result, long time) {
        finishResult(result, false, time);
    }

    void finishFailed(ITestResult result, long time) {
        finishResult(result, true, time);
    }

    /**
     * The three public finishers differ only in the failure flag; skipped results count like
     * passed ones.
     */
    private void finishResult(ITestResult result, boolean failure, long time) {
        ITestNGMethod method = result.getMethod();
        if (TestNGMethods.isSuiteConfiguration(method) || TestNGMethods.isTestConfiguration(method) || TestNGMethods.isGroupsConfiguration(method)) {
            // suite, test and groups configurations are not tracked per test class
            return;
        }

        TestIdentifier id = TestIdentifier.forResult(result);
        finishedState(id).ifPresent(state -> {
            // Only failures are passed on. recordResult keeps the first non-null result: pass,
            // fail A, fail B leaves A. Every result still moves the end time forward.
            state.recordResult(failure ? result : null, time);
            // Only an after-class configuration can complete the class here. Test methods and
            // class or method configurations only record.
            if (method.isAfterClassConfiguration()) {
                state.afterClassFinished(method);
                if (state.tryComplete()) {
                    testClassStates.remove(id);
                    XmlTest xmlTest = result.getTestContext().getCurrentXmlTest();
                    xmlTestClasses.get(xmlTest).remove(id);
                }
            }
        });
    }

    TestIdentifier identifierFor(ITestResult result) {
        return stateFor(result).identifierFor(result);
    }

    TestIdentifier invocationIdentifierFor(ITestResult result) {
        return stateFor(result).invocationIdentifierFor(result);
    }

    /**
     * Throws when the class state was already removed, so identifiers cannot be computed for a
     * disposed class.
     */
    private TestClassState stateFor(ITestResult result) {
        return finishedState(TestIdentifier.forResult(result)).orElseThrow(() -> new IllegalStateException(
            "Trying to compute an identifier for a test method, but the test class has already been disposed"));
    }

    /**
     * A missing state is logged at debug level and returned as empty, so the finish callers
     * quietly skip unknown identifiers.
     */
    private Optional<TestClassState> finishedState(TestIdentifier identifier) {
        TestClassState testClassState = testClassStates.get(identifier);
        if (testClassState == null) {
            LOGGER.debug("Could not find test class for test identifier " + identifier);
        }
        return Optional.ofNullable(testClassState);
    }

}
