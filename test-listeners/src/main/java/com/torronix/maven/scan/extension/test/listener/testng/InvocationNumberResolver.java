package com.torronix.maven.scan.extension.test.listener.testng;

import com.torronix.maven.scan.extension.test.listener.obfuscated.logging.ConsoleLogger;

import java.lang.reflect.Method;
import java.util.IdentityHashMap;

import org.testng.ITestNGMethod;
import org.testng.ITestResult;

/**
 * A {@link InvocationNumberResolver} is responsible for tracking {@link ITestResult test result} results and computing
 * the invocation number, if any.
 */
public interface InvocationNumberResolver {

    ConsoleLogger LOGGER = new ConsoleLogger();


    void recordInvocation(ITestResult result);

    Integer resolveInvocationNumber(ITestResult result);

    /**
     * Logs a warning only when no number was found; a non-null number passes silently.
     */
    default void checkResolved(ITestResult result, String type, Integer invocationNumber) {
        if (invocationNumber == null) {
            LOGGER.warn("Could not determine an invocation number for " + type + " with name " + result.getMethod().getQualifiedName());
        }
    }

    /**
     * Order matters: a detached class gets NO_OP even with several invocations or parameters, and
     * invocation count or parameters win over factory instances.
     */
    static InvocationNumberResolver forMethod(ITestNGMethod method) {
        if (TestNGMethods.isDetachedClass(method.getTestClass())) {
            return NO_OP;
        }

        if (hasMultipleInvocations(method) || hasParameters(method)) {
            return new SequentialInvocationResolver();
        }

        if (hasFactoryInstances(method)) {
            return new FactoryInvocationResolver();
        }

        // can have only one invocation, so no invocation number required
        return NO_OP;
    }

    /**
     * Checks whether the given method can have different invocations
     */
    static boolean hasMultipleInvocations(ITestNGMethod method) {
        return method.getInvocationCount() > 1;
    }

    /**
     * Checks whether the given method has parameters.
     */
    static boolean hasParameters(ITestNGMethod method) {
        Method javaMethod = method.getConstructorOrMethod().getMethod();
        // A null reflective Method counts as having no parameters.
        return javaMethod != null && javaMethod.getParameterCount() > 0;
    }

    /**
     * Checks whether the given method is run on instances from factories.
     */
    static boolean hasFactoryInstances(ITestNGMethod method) {
        return method.getInstanceHashCodes().length > 0;
    }

    /**
     * Resolves every result to null without calling checkResolved, so it never logs a warning.
     */
    InvocationNumberResolver NO_OP = new InvocationNumberResolver() {
        @Override
        public void recordInvocation(ITestResult result) {
        }

        @Override
        public Integer resolveInvocationNumber(ITestResult result) {
            return null;
        }
    };


    /**
     * Class to be used for multiple invocation tests.
     */
    class SequentialInvocationResolver implements InvocationNumberResolver {
        /**
         * Numbers start at 0 and rise by one with each recorded invocation, whichever method it
         * belongs to.
         */
        private int nextNumber = 0;
        /**
         * Keyed by object identity, so a later record for the same ITestNGMethod replaces its
         * earlier number; a method never recorded resolves to null and logs a warning.
         */
        private final IdentityHashMap<ITestNGMethod, Integer> numbersByMethod = new IdentityHashMap<>();

        @Override
        public void recordInvocation(ITestResult result) {
            numbersByMethod.put(result.getMethod(), nextNumber++);
        }

        @Override
        public Integer resolveInvocationNumber(ITestResult result) {
            Integer invocationNumber = numbersByMethod.get(result.getMethod());
            checkResolved(result, "method", invocationNumber);
            return invocationNumber;
        }
    }

    /**
     * Class to be used for test methods running on test class instances from a {@link org.testng.annotations.Factory}.
     * The invocation number is the index of the instance {@link Object#hashCode()} among the instance hash codes of the
     * test class.
     */
    class FactoryInvocationResolver implements InvocationNumberResolver {
        /**
         * Nothing to record: the number is derived from the instance hash codes on each call.
         */
        @Override
        public void recordInvocation(ITestResult result) {
        }

        @Override
        public Integer resolveInvocationNumber(ITestResult result) {
            Integer invocationNumber = null;
            long[] instanceHashCodes = result.getTestClass().getInstanceHashCodes();
            // Example: codes {11, 42, 7} and an instance hash of 42 give 1. The int hash is
            // widened to long for the comparison.
            long instanceHash = result.getInstance().hashCode();

            // There is no break, so if several codes match the last index wins; no match leaves
            // null.
            for (int i = 0; i < instanceHashCodes.length; i++) {
                if (instanceHashCodes[i] == instanceHash) {
                    invocationNumber = i;
                }
            }

            checkResolved(result, "Factory test class method", invocationNumber);
            return invocationNumber;
        }
    }
}
