/*
 * Maps JUnit 4 Description objects to a test type, a class name and a test name, using one of two
 * strategies picked by whether the running JUnit has the test-suite listener API. With that API
 * missing, the older strategy parses names out of Description.toString() and throws on suite
 * questions. With it present, the newer strategy reads getTestClass, getClassName and
 * getMethodName reflectively and walks up the suite tree. Callers pass a ParentLookup for finding
 * a description's parent, and the type from testTypeOf is then fed into classNameOf and
 * testNameOf.
 */
package com.torronix.maven.scan.extension.test.listener.junit4;

import com.torronix.maven.scan.extension.test.event.internal.TestType;
import com.torronix.maven.scan.extension.test.listener.obfuscated.errors.Errors;
import com.torronix.maven.scan.extension.test.listener.obfuscated.lazy.Lazy;
import com.torronix.maven.scan.extension.test.listener.obfuscated.reflect.MemberAccessor;
import com.torronix.maven.scan.extension.test.listener.obfuscated.reflect.Reflection;

import java.util.Optional;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

enum TestNameStrategy {

    /**
     * JUnit v4.12 and earlier, without support for test suites.
     */
    STRATEGY_FOR_JUNIT_4_12_OR_OLDER_NOT_SUPPORTING_TEST_SUITES {
        // matches Description#toString() of the form "methodName(className)" with an optional "[index]" suffix
        private final Pattern pattern = Pattern.compile(
            "(?<methodName>.*)\\((?<className>.*)\\)(\\[\\d+])?",
            Pattern.DOTALL
        );

        // Always false here, so under this strategy no description is reported as a test method.
        @Override
        boolean isTestMethod(Description description) {
            return false;
        }

        // Both suite questions throw under this strategy, so callers on old JUnit must not ask for
        // an engine level or a type.
        @Override
        boolean isEngineLevel(Description description, ParentLookup parentLookup) {
            throw new IllegalStateException("JUnit v4.12 or older is not expected to support test suites");
        }

        @Override
        public TestType testTypeOf(Description description, ParentLookup parentLookup) {
            throw new IllegalStateException("JUnit v4.12 or older is not expected to support test suites");
        }

        @Override
        public String classNameOf(Description description, TestType type, ParentLookup parentLookup) {
            if (type == TestType.ENGINE) {
                return null;
            }

            String testId = description.toString();
            if (testId != null) {
                Matcher matcher = matcherFor(testId);
                // For "testAdd(a.CalcTest)" the class group is a.CalcTest, and a trailing "[2]" is
                // also accepted and dropped; a string that does not match is returned whole as the
                // class name.
                return matcher.matches() ? matcher.group("className") : testId;
            }
            return null;
        }

        @Override
        public String testNameOf(Description description, TestType type, ParentLookup parentLookup) {
            if (type == TestType.ENGINE) {
                return description.getDisplayName();
            }

            String testId = description.toString();
            if (testId != null) {
                Matcher matcher = matcherFor(testId);
                if (matcher.matches()) {
                    return matcher.group("methodName");
                }
            }
            // A string without the methodName(className) form gets the fixed name classMethod
            // instead of null.
            return "classMethod";
        }

        private Matcher matcherFor(String testId) {
            return pattern.matcher(testId);
        }
    },

    /**
     * JUnit v4.13 and newer, with support for test suites.
     */
    STRATEGY_FOR_JUNIT_4_13_OR_NEWER_SUPPORTING_TEST_SUITES {
        // The reflective lookups run inside suppliers, so they happen only when this strategy
        // first reads a value, not when the enum loads.
        private final Supplier<MemberAccessor<Class>> testClassSupplier = Lazy.memoize(() -> Reflection.getter(Description.class, "getTestClass", Class.class));
        private final Supplier<MemberAccessor<String>> classNameSupplier = Lazy.memoize(() -> Reflection.getter(Description.class, "getClassName", String.class));
        private final Supplier<MemberAccessor<String>> methodNameSupplier = Lazy.memoize(() -> Reflection.getter(Description.class, "getMethodName", String.class));

        @Override
        boolean isTestMethod(Description description) {
            // a named description without children and without a method name
            return
                !description.getClassName().isEmpty()
                && description.getChildren().isEmpty()
                && isNullOrEmpty(description.getMethodName());
        }

        @Override
        boolean isEngineLevel(Description description, ParentLookup parentLookup) {
            // Engine level needs all three: no parent per the caller's lookup, no test class and
            // no method name; any one of these failing gives false.
            boolean isRootDescriptor = !parentLookup.parentDescriptionOf(description).isPresent();
            boolean hasTestClass = hasTestClass(description);
            boolean hasMethodName = getMethodName(description) != null;
            return isRootDescriptor && !hasTestClass && !hasMethodName;
        }

        @Override
        public TestType testTypeOf(Description description, ParentLookup parentLookup) {
            // Returns only CLASS or OTHER, never TEST or ENGINE, so those two cases below are
            // reached only when a caller passes the type itself.
            return isClassSuite(description, parentLookup) ? TestType.CLASS : TestType.OTHER;
        }

        @Override
        public String classNameOf(Description description, TestType type, ParentLookup parentLookup) {
            switch (type) {
                case OTHER:
                    // OTHER recurses up through parents until the first class suite, whose class
                    // name is returned; with no class suite above, the root (typed OTHER) returns
                    // its own class name.
                    Optional<Description> parentSuite = parentLookup.parentDescriptionOf(description);
                    if (parentSuite.isPresent()) {
                        TestType parentSuiteType = testTypeOf(parentSuite.get(), parentLookup);
                        return classNameOf(parentSuite.get(), parentSuiteType, parentLookup);
                    } else {
                        return getClassName(description);
                    }

                case CLASS:
                case TEST:
                    return getClassName(description);

                case ENGINE:
                    return null;

                default:
                    throw Errors.unexpectedValue(type);
            }
        }

        @Override
        public String testNameOf(Description description, TestType type, ParentLookup parentLookup) {
            switch (type) {
                case OTHER:
                    // Prepends each ancestor's name, nearest first and without separators, through
                    // the first class suite. Example: description with class name "d", parent
                    // suite S of type OTHER, and above S a class suite C with class name "c":
                    // start "d"; S resolves through classNameOf to "c", giving "cd"; C adds "c",
                    // giving "ccd", then the loop stops.
                    StringBuilder testId = new StringBuilder(getClassName(description));
                    Optional<Description> parentSuite = parentLookup.parentDescriptionOf(description);
                    while (parentSuite.isPresent()) {
                        Description suite = parentSuite.get();
                        TestType suiteType = testTypeOf(suite, parentLookup);
                        String classOrDisplayName = classNameOf(suite, suiteType, parentLookup);
                        testId.insert(0, classOrDisplayName);
                        // Stopping at the first class suite keeps ancestors above the class out of
                        // the name.
                        if (suiteType == TestType.CLASS) {
                            break;
                        }
                        parentSuite = parentLookup.parentDescriptionOf(suite);
                    }
                    return testId.toString();

                case CLASS:
                    return getClassName(description);

                case TEST:
                    return getMethodName(description);

                case ENGINE:
                    return description.getDisplayName();

                default:
                    throw Errors.unexpectedValue(type);
            }
        }

        // Only the outermost of nested descriptions sharing one test class counts as a class
        // suite; inner ones with the same class become OTHER.
        private boolean isClassSuite(Description suiteDescription, ParentLookup parentLookup) {
            return hasTestClass(suiteDescription) && !hasAncestorWithSameTestClass(suiteDescription, parentLookup);
        }

        private boolean hasTestClass(Description description) {
            return getTestClass(description) != null;
        }

        private boolean hasAncestorWithSameTestClass(Description suiteDescription, ParentLookup parentLookup) {
            Optional<Description> parentSuite = parentLookup.parentDescriptionOf(suiteDescription);
            while (parentSuite.isPresent()) {
                // Compares Class objects by identity and checks every ancestor up to the root, not
                // just the direct parent.
                if (getTestClass(suiteDescription) == getTestClass(parentSuite.get())) {
                    return true;
                }
                parentSuite = parentLookup.parentDescriptionOf(parentSuite.get());
            }
            return false;
        }

        private Class getTestClass(Description description) {
            // Invokes the reflected getter on the given description; the accessor itself comes
            // from the supplier declared above.
            return testClassSupplier.get().invoke(description);
        }

        private String getClassName(Description description) {
            return classNameSupplier.get().invoke(description);
        }

        private String getMethodName(Description description) {
            return methodNameSupplier.get().invoke(description);
        }
    };


    abstract boolean isTestMethod(Description description);

    abstract boolean isEngineLevel(Description description, ParentLookup parentLookup);

    abstract TestType testTypeOf(Description description, ParentLookup parentLookup);

    abstract String classNameOf(Description description, TestType type, ParentLookup parentLookup);

    abstract String testNameOf(Description description, TestType type, ParentLookup parentLookup);


    /**
     * Checks on each call; the 4.13 strategy is chosen only when RunListener has
     * testSuiteStarted(Object, Description), found by reflection as a non-null result.
     */
    static TestNameStrategy currentStrategy() {
        return isTestSuiteApiPresent()
            ? STRATEGY_FOR_JUNIT_4_13_OR_NEWER_SUPPORTING_TEST_SUITES
            : STRATEGY_FOR_JUNIT_4_12_OR_OLDER_NOT_SUPPORTING_TEST_SUITES;
    }

    private static boolean isTestSuiteApiPresent() {
        return Reflection.findMethod(RunListener.class, "testSuiteStarted", Object.class, Description.class) != null;
    }

    /**
     * Treats a null and an empty method name alike.
     */
    private static boolean isNullOrEmpty(String methodName) {
        return methodName == null || methodName.isEmpty();
    }


    /**
     * Supplied by the caller; an empty Optional marks a root, which isEngineLevel and every upward
     * walk here rely on to stop.
     */
    @FunctionalInterface
    interface ParentLookup {
        Optional<Description> parentDescriptionOf(Description description);
    }
}
