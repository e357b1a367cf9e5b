/*
 * Builds immutable TestNG identifiers as segment paths: engine, suite, XML test, class, then test
 * method for invocations. Implementations come from the Immutables-generated
 * ImmutableTestIdentifier builder. Class-level identifiers from forTestClass and forResult serve
 * as hash keys in the class tracker. parent strips one segment at a time, so a method identifier
 * walks up through class, XML test and suite to ROOT. The method segment name is put together by
 * methodDisplayName from the method name, invocation number and parameters.
 */
package com.torronix.maven.scan.extension.test.listener.testng;

import com.torronix.maven.scan.extension.test.event.internal.TestType;
import com.torronix.maven.scan.extension.test.listener.obfuscated.reflection.ReflectionLookup;
import com.torronix.maven.scan.extension.test.listener.obfuscated.time.Clock;

import java.util.List;
import java.util.Optional;
import java.util.StringJoiner;

import org.immutables.value.Value;
import org.testng.IClass;
import org.testng.ISuite;
import org.testng.ITestContext;
import org.testng.ITestResult;

/**
 * Identifies a TestNG suite, test, test class or test method as a list of segments. Test method segments are labeled
 * as follows:
 * <ul>
 * <li>[methodName]: test methods without invocation number and parameters.
 * <li>[methodName][index]: test methods with an invocation number, where index is the invocation index.
 * <li>[methodName]([param1], ...[paramN]): test methods with factory parameters or with parameters available using
 * {@link ITestResult#getParameters()}.
 * </ul>
 */
@Value.Immutable
interface TestIdentifier {

    /**
     * unique root identifier
     */
    TestIdentifier ROOT = ImmutableTestIdentifier.builder()
        .addSegments(TestIdentifierSegment.ENGINE)
        .build();

    /**
     * Whether {@link ITestResult#getFactoryParameters()} (used to get test parameters by a factory) is available.
     */
    boolean FACTORY_PARAMETERS = ReflectionLookup.findMethod(ITestResult.class, "getFactoryParameters", Object[].class) != null;


    /**
     * The segments of this identifier, starting with the engine segment.
     */
    List<TestIdentifierSegment> segments();

    @Value.Default
    @Value.Auxiliary
    default Long timestamp() {
        return Clock.now();
    }

    /**
     * Returns the last part of this test identifier.
     */
    default TestIdentifierSegment leafSegment() {
        // An identifier with no segments has no leaf, so name() and the default type() throw in
        // that case.
        List<TestIdentifierSegment> segments = segments();
        if (segments.isEmpty()) {
            throw new IllegalStateException("TestNG test identifier cannot be empty");
        }
        return segments.get(segments.size() - 1);
    }

    /**
     * Defaults to the leaf segment's type unless the builder sets one, so a class identifier is
     * CLASS and an invocation is TEST.
     */
    @Value.Default
    default TestType type() {
        return leafSegment().type();
    }

    default String name() {
        return leafSegment().name();
    }

    /**
     * Returns the parent test identifier or empty if this test identifier have no parent.
     */
    default Optional<TestIdentifier> parent() {
        // ROOT, with its single engine segment, has no parent. Otherwise the last segment is
        // dropped and the timestamp carried over, so a four-segment class identifier yields its
        // three-segment XML test identifier.
        int depth = segments().size();
        if (depth <= 1) {
            return Optional.empty();
        }
        return Optional.of(ImmutableTestIdentifier.builder().timestamp(timestamp()).addAllSegments(segments().subList(0, depth - 1)).build());
    }

    @SuppressWarnings("ConstantConditions")
    static TestIdentifier forSuite(ISuite suite) {
        return ImmutableTestIdentifier.builder()
            .addSegments(TestIdentifierSegment.ENGINE)
            .addSegments(TestIdentifierSegment.suiteSegment(suite.getName()))
            .build();
    }

    @SuppressWarnings("ConstantConditions")
    static TestIdentifier forTestContext(ITestContext context) {
        return ImmutableTestIdentifier.builder()
            .addSegments(TestIdentifierSegment.ENGINE)
            .addSegments(TestIdentifierSegment.suiteSegment(context.getSuite().getName()))
            .addSegments(TestIdentifierSegment.suiteSegment(context.getName()))
            .build();
    }

    @SuppressWarnings("ConstantConditions")
    static TestIdentifier forTestClass(IClass testClass) {
        return ImmutableTestIdentifier.builder()
            .addSegments(TestIdentifierSegment.ENGINE)
            .addSegments(TestIdentifierSegment.suiteSegment(testClass.getXmlTest().getSuite().getName()))
            .addSegments(TestIdentifierSegment.suiteSegment(testClass.getXmlTest().getName()))
            .addSegments(TestIdentifierSegment.classSegment(testClass.getName()))
            .build();
    }

    /**
     * Stops at the class segment. Every result of a class maps to one class-level identifier
     * whatever method produced it.
     */
    static TestIdentifier forResult(ITestResult result) {
        return ImmutableTestIdentifier.builder()
            .addSegments(TestIdentifierSegment.ENGINE)
            .addSegments(TestIdentifierSegment.suiteSegment(result.getTestContext().getSuite().getName()))
            .addSegments(TestIdentifierSegment.suiteSegment(result.getTestContext().getName()))
            .addSegments(TestIdentifierSegment.classSegment(result.getTestClass().getName()))
            .build();
    }

    static TestIdentifier forInvocation(ITestResult result, Integer reportedInvocationNumber) {
        return ImmutableTestIdentifier.builder()
            .addSegments(TestIdentifierSegment.ENGINE)
            .addSegments(TestIdentifierSegment.suiteSegment(result.getTestContext().getSuite().getName()))
            .addSegments(TestIdentifierSegment.suiteSegment(result.getTestContext().getName()))
            .addSegments(TestIdentifierSegment.classSegment(result.getTestClass().getName()))
            .addSegments(TestIdentifierSegment.testSegment(methodDisplayName(result, reportedInvocationNumber)))
            .build();
    }

    /**
     * Example: result name "add", invocation number 2, parameters 1 and "x", no factory
     * parameters; this returns "add[2](1, x)".
     */
    static String methodDisplayName(ITestResult result, Integer reportedInvocationNumber) {
        String methodName = result.getMethod().getMethodName();
        // Detached classes use the bare method name when there is one; otherwise the result's own
        // name is used.
        String methodDisplayName = TestNGMethods.isDetachedClass(result.getTestClass()) && methodName != null
            ? methodName
            : result.getName();
        StringBuilder displayNameBuilder = new StringBuilder(methodDisplayName);
        appendInvocationNumber(displayNameBuilder, reportedInvocationNumber);

        // Factory parameters are added only when ITestResult has getFactoryParameters at runtime.
        // Call parameters follow, so both groups can appear, as in "add(a)(1, x)".
        if (FACTORY_PARAMETERS) {
            appendParameters(result, displayNameBuilder, result.getFactoryParameters());
        }
        Object[] parameters = result.getParameters();
        if (parameters != null && parameters.length > 0) {
            appendParameters(result, displayNameBuilder, parameters);
        }
        return displayNameBuilder.toString();
    }

    static void appendInvocationNumber(StringBuilder builder, Integer invocationNumber) {
        // A null number adds nothing; 3 adds "[3]".
        if (invocationNumber != null) {
            builder.append("[").append(invocationNumber).append("]");
        }
    }

    static void appendParameters(ITestResult result, StringBuilder builder, Object[] parameters) {
        if (parameters != null && parameters.length > 0) {
            StringJoiner joiner = new StringJoiner(", ", "(", ")");
            for (int i = 0; i < parameters.length; i++) {
                // String.valueOf writes "null" for a null parameter, but a parameter's own
                // toString may still throw.
                try {
                    joiner.add(String.valueOf(parameters[i]));
                } catch (Exception ex) {
                    // a parameter's `toString` may throw
                    result.setThrowable(new IllegalArgumentException(String.format("Cannot represent TestNG test parameter at index '%s' for test '%s.%s'",
                        i, result.getTestClass().getName(), result.getName()), ex));
                    // On failure this whole group is left out: the partial joiner is dropped and
                    // the error is set on the result. Text appended earlier stays.
                    return;
                }
            }
            builder.append(joiner);
        }
    }

    @Value.Immutable
    interface TestIdentifierSegment {
        /**
         * First segment of every identifier built by the factory methods above and of ROOT.
         */
        TestIdentifierSegment ENGINE = of(TestType.ENGINE, "TestNG");

        TestType type();

        String name();

        static TestIdentifierSegment suiteSegment(String name) {
            return TestIdentifierSegment.of(TestType.OTHER, name);
        }

        static TestIdentifierSegment classSegment(String name) {
            return TestIdentifierSegment.of(TestType.CLASS, name);
        }

        static TestIdentifierSegment testSegment(String name) {
            return TestIdentifierSegment.of(TestType.TEST, name);
        }

        static TestIdentifierSegment of(TestType type, String name) {
            return ImmutableTestIdentifierSegment.builder()
                .type(type)
                .name(name)
                .build();
        }
    }
}
