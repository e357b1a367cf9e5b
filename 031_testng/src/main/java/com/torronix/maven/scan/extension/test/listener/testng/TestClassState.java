package com.torronix.maven.scan.extension.test.listener.testng;

import com.torronix.maven.scan.extension.test.listener.obfuscated.logging.ConsoleLogger;
import com.torronix.maven.scan.extension.test.listener.obfuscated.logging.Logger;
import com.torronix.maven.scan.extension.test.listener.obfuscated.util.Preconditions;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.testng.ITestClass;
import org.testng.ITestNGMethod;
import org.testng.ITestResult;

/**
 * A {@link TestClassState} records the state of a single test class by observing the test methods executed on that
 * test class.
 *
 * <p>The test class is complete when no instances are outstanding and every <tt>@AfterClass</tt> method has been
 * reported for every instance. On completion, a single finished event is reported for the test class.
 */
class TestClassState {
    private static final Logger LOGGER = new ConsoleLogger();


    private final TestIdentifier identifier;
    private final FinishedEventReporter reporter;

    private final Map<String, TestMethodState> statesByMethod;

    private int remainingInstances;
    private int remainingAfterClass;

    /**
     * Stays null until a failing result is recorded; from then on the first failing result is
     * kept.
     */
    private ITestResult firstResult;
    private long endTime;


    /**
     * Creates a class state for the given {@link ITestClass test class}, expecting each <tt>@AfterClass</tt> method
     * once per instance.
     */
    TestClassState(ITestClass testClass, TestIdentifier identifier, long startTime, FinishedEventReporter reporter) {
        this.identifier = identifier;
        // Until a result or instance finishes, the start time is reported as the end time.
        this.endTime = startTime;
        this.reporter = reporter;

        // Example: 3 instances and 2 @AfterClass methods expect 6 after-class results before the
        // class completes.
        int instanceCount = testClass.getInstances(false).length;
        int afterClassCount = testClass.getAfterClassMethods().length;
        this.remainingInstances = instanceCount;
        this.remainingAfterClass = afterClassCount * instanceCount;

        // Keyed by qualified name; when two test methods share one, the first is kept.
        this.statesByMethod = Arrays.stream(testClass.getTestMethods())
            .collect(Collectors.toMap(ITestNGMethod::getQualifiedName, TestMethodState::new, (left, right) -> left));
    }

    void recordResult(ITestResult result, long resultEndTime) {
        this.endTime = resultEndTime;
        if (firstResult == null) {
            firstResult = result;
        }
    }

    void instanceFinished(long instanceEndTime) {
        // Throws when every instance has already been counted.
        Preconditions.checkPositive(remainingInstances, "remainingInstanceCount");
        remainingInstances--;
        this.endTime = instanceEndTime;
    }

    void afterClassFinished(ITestNGMethod afterClass) {
        // Methods that are not @AfterClass leave the count unchanged.
        if (afterClass.isAfterClassConfiguration()) {
            Preconditions.checkPositive(remainingAfterClass, "remainingAfterClassCount");
            remainingAfterClass--;
        }
    }

    void finish(long finishTime) {
        this.endTime = finishTime;
        reportCompletion();
    }

    /**
     * The tracker removes the state after a true result, which keeps the class from being reported
     * twice.
     */
    boolean tryComplete() {
        if (isComplete()) {
            reportCompletion();
            return true;
        }
        return false;
    }

    private void reportCompletion() {
        TestFinishedEvent event = TestFinishedEvent.builder()
            .testIdentifier(identifier)
            .result(firstResult)
            .endTime(endTime)
            .build();
        reporter.report(event);
    }

    private boolean isComplete() {
        return remainingInstances == 0 && remainingAfterClass == 0;
    }

    private TestMethodState stateFor(ITestResult result) {
        ITestNGMethod method = result.getMethod();
        // Methods missing from the class's test methods still get a state; the miss is logged only
        // for attached classes.
        if (!TestNGMethods.isDetachedClass(result.getTestClass()) && !statesByMethod.containsKey(method.getQualifiedName())) {
            LOGGER.debug("No test method with name " + method.getMethodName() + " is found in TestNG test class with name " + result.getTestClass().getName());
        }
        return statesByMethod.computeIfAbsent(method.getQualifiedName(), key -> new TestMethodState(method));
    }

    TestIdentifier identifierFor(ITestResult result) {
        return stateFor(result).identifierFor(result);
    }

    TestIdentifier invocationIdentifierFor(ITestResult result) {
        return stateFor(result).invocationIdentifierFor(result);
    }

    /**
     * Receives the {@link TestFinishedEvent finished event} of a completed test class.
     */
    @FunctionalInterface
    interface FinishedEventReporter {
        void report(TestFinishedEvent suite);
    }
}
