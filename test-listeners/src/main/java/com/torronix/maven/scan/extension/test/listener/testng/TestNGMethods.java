/*
 * Classifies TestNG methods and classes with null-tolerant predicates. A null method counts as no
 * configuration kind. The class tracker uses the suite, test and groups checks to skip results not
 * tracked per class. The detached checks mark classes without an XML test and results without a
 * test context.
 */
package com.torronix.maven.scan.extension.test.listener.testng;

import org.testng.IClass;
import org.testng.ITestNGMethod;
import org.testng.ITestResult;

/**
 * Helper methods for TestNG test methods.
 */
final class TestNGMethods {

    /**
     * Detached classes do not have {@link IClass#getXmlTest() an XML node}.
     */
    static boolean isDetachedClass(IClass testClass) {
        // A null class is not detached; only a present class whose XML test is null counts.
        return testClass != null && testClass.getXmlTest() == null;
    }

    /**
     * Detached result do not have {@link ITestResult#getTestContext() a test context}.
     */
    static boolean isDetachedResult(ITestResult result) {
        return result.getTestContext() == null;
    }

    /**
     * True when the method is any of the five configuration kinds, before or after.
     */
    static boolean isConfiguration(ITestNGMethod method) {
        if (method == null) {
            return false;
        }

        return isSuiteConfiguration(method) || isTestConfiguration(method) || isGroupsConfiguration(method) || isClassConfiguration(method) || isMethodConfiguration(method);
    }

    static boolean isSuiteConfiguration(ITestNGMethod method) {
        if (method == null) {
            return false;
        }

        return method.isBeforeSuiteConfiguration() || method.isAfterSuiteConfiguration();
    }

    static boolean isTestConfiguration(ITestNGMethod method) {
        if (method == null) {
            return false;
        }

        return method.isBeforeTestConfiguration() || method.isAfterTestConfiguration();
    }

    static boolean isGroupsConfiguration(ITestNGMethod method) {
        if (method == null) {
            return false;
        }

        return method.isBeforeGroupsConfiguration() || method.isAfterGroupsConfiguration();
    }

    static boolean isClassConfiguration(ITestNGMethod method) {
        if (method == null) {
            return false;
        }

        return method.isBeforeClassConfiguration() || method.isAfterClassConfiguration();
    }

    static boolean isMethodConfiguration(ITestNGMethod method) {
        if (method == null) {
            return false;
        }
        return method.isBeforeMethodConfiguration() || method.isAfterMethodConfiguration();
    }

}
