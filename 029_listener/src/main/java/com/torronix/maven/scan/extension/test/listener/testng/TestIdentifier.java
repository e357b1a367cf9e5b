/*
 * Builds immutable, path-like identifiers for TestNG nodes from a list of segments that starts
 * with the engine segment and goes down through suite, xml test, class and test invocation. The
 * static factories take each level's name from the TestNG objects, and getParent drops the last
 * segment. Type and name come from the last segment. The start time is marked auxiliary in
 * Immutables, so it takes no part in equality or hashing; two identifiers built at different times
 * for the same path are equal, which lets freshly built identifiers work as map keys.
 */
package com.torronix.maven.scan.extension.test.listener.testng;

import com.torronix.maven.scan.extension.test.event.internal.TestType;
import com.torronix.maven.scan.extension.test.listener.obfuscated.reflect.Reflections;
import com.torronix.maven.scan.extension.test.listener.obfuscated.time.Clock;

import java.util.List;
import java.util.Optional;
import java.util.StringJoiner;

import org.immutables.value.Value;
import org.testng.IClass;
import org.testng.ISuite;
import org.testng.ITestContext;
import org.testng.ITestResult;

@Value.Immutable
interface TestIdentifier {
    /**
     * The root holds only the engine segment, so it has no parent.
     */
    TestIdentifier ROOT = IdentifierBuilder.builder().addPart(Segment.ENGINE).build();
    // getFactoryParameters may be missing at runtime, so it is looked up reflectively
    boolean HAS_FACTORY_PARAMETERS = Reflections.findMethod(ITestResult.class, "getFactoryParameters", Object[].class) != null;

    List<Segment> getParts();

    @Value.Default
    @Value.Auxiliary
    default Long getStartTime() {
        // Unless set explicitly, the time is taken when the identifier is built.
        return Clock.now();
    }

    default Segment getLastPart() {
        List<Segment> parts = getParts();
        if (parts.isEmpty()) {
            // An identifier with no segments is rejected instead of failing with an index error.
            throw new IllegalStateException("TestNG test identifier cannot be empty");
        }
        return parts.get(parts.size() - 1);
    }

    @Value.Default
    default TestType getType() {
        return getLastPart().getTestType();
    }

    default String getName() {
        return getLastPart().getName();
    }

    default Optional<TestIdentifier> getParent() {
        int size = getParts().size();
        // A single-segment identifier such as the root has no parent.
        if (size <= 1) {
            return Optional.empty();
        } else {
            // The parent keeps the child's start time; e.g. [engine, suite, xml test, class] gives
            // [engine, suite, xml test].
            return Optional.of(IdentifierBuilder.builder()
                    .startTime(getStartTime())
                    .addAllParts(getParts().subList(0, size - 1))
                    .build());
        }
    }

    static TestIdentifier forSuite(ISuite suite) {
        return IdentifierBuilder.builder()
                .addPart(Segment.ENGINE)
                .addPart(Segment.ofSuite(suite.getName()))
                .build();
    }

    static TestIdentifier forContext(ITestContext testContext) {
        return IdentifierBuilder.builder()
                .addPart(Segment.ENGINE)
                .addPart(Segment.ofSuite(testContext.getSuite().getName()))
                .addPart(Segment.ofSuite(testContext.getName()))
                .build();
    }

    static TestIdentifier forClass(IClass testClass) {
        return IdentifierBuilder.builder()
                .addPart(Segment.ENGINE)
                .addPart(Segment.ofSuite(testClass.getXmlTest().getSuite().getName()))
                .addPart(Segment.ofSuite(testClass.getXmlTest().getName()))
                .addPart(Segment.ofClass(testClass.getName()))
                .build();
    }

    static TestIdentifier forInvocation(ITestResult result, Integer reportedInvocationNumber) {
        return IdentifierBuilder.builder()
                .addPart(Segment.ENGINE)
                .addPart(Segment.ofSuite(result.getTestContext().getSuite().getName()))
                .addPart(Segment.ofSuite(result.getTestContext().getName()))
                .addPart(Segment.ofClass(result.getTestClass().getName()))
                .addPart(Segment.ofTest(buildName(result, reportedInvocationNumber)))
                .build();
    }

    /**
     * The name grows in a fixed order: invocation number, factory parameters, then method
     * parameters; e.g. method "check", invocation 2, factory parameter "f" and parameters 1 and
     * "a" give "check[2](f)(1, a)".
     */
    static String buildName(ITestResult result, Integer reportedInvocationNumber) {
        StringBuilder name = new StringBuilder(result.getName());

        appendInvocationNumber(name, reportedInvocationNumber);

        // Factory parameters are read only when the method exists, since calling it otherwise
        // would fail.
        if (HAS_FACTORY_PARAMETERS) {
            appendParameters(result, name, result.getFactoryParameters());
        }

        Object[] parameters = result.getParameters();
        if (parameters != null && parameters.length > 0) {
            appendParameters(result, name, parameters);
        }

        return name.toString();
    }

    static void appendInvocationNumber(StringBuilder name, Integer reportedInvocationNumber) {
        if (reportedInvocationNumber != null) {
            name.append("[").append(reportedInvocationNumber).append("]");
        }
    }

    static void appendParameters(ITestResult result, StringBuilder name, Object[] parameters) {
        if (parameters != null && parameters.length > 0) {
            // Parameters are joined as "(p0, p1, ...)", with nulls shown as "null" through
            // String.valueOf.
            StringJoiner joiner = new StringJoiner(", ", "(", ")");
            int index = 0;
            while (index < parameters.length) {
                try {
                    joiner.add(String.valueOf(parameters[index]));
                } catch (Exception e) {
                    String errorMessage = String.format("Cannot represent TestNG test parameter at index '%s' for test '%s.%s'",
                            index, result.getTestClass().getName(), result.getName());
                    // When a parameter's string form throws, the result's throwable is replaced
                    // with an error naming the parameter index, and this group is left out of the
                    // name entirely.
                    result.setThrowable(new IllegalArgumentException(errorMessage, e));
                    return;
                }
                index++;
            }
            name.append(joiner);
        }
    }

    @Value.Immutable
    interface Segment {
        /**
         * The first segment of every identifier built in this file.
         */
        Segment ENGINE = of(TestType.ENGINE, "TestNG");

        TestType getTestType();

        String getName();

        static Segment ofSuite(String name) {
            return of(TestType.OTHER, name);
        }

        static Segment ofClass(String name) {
            return of(TestType.CLASS, name);
        }

        static Segment ofTest(String name) {
            return of(TestType.TEST, name);
        }

        static Segment of(TestType testType, String name) {
            return PartBuilder.builder()
                    .testType(testType)
                    .name(name)
                    .build();
        }
    }
}
