/*
 * Builds Surefire TestOutputReportEntry objects by reflection, caching the matched constructor per
 * class loader so each loader resolves it once.
 */
package com.torronix.maven.testdistribution.extension.surefire;

import com.torronix.maven.extension.internal.dep.org.apache.commons.lang3.reflect.ConstructorUtils;
import com.torronix.reflect.ComputingCache;

import java.lang.reflect.Constructor;

class TestOutputReportEntries {

    private static final ComputingCache<ClassLoader, Constructor<?>> CONSTRUCTOR_CACHE = new ComputingCache<>();

    static Object createTestOutputReportEntry(ClassLoader classLoader, String message, boolean standardOut) throws ReflectiveOperationException {
        Constructor<?> constructor = CONSTRUCTOR_CACHE.get(classLoader, TestOutputReportEntries::loadConstructor);
        // Passes the text and the stdout flag, then false and two nulls for the remaining
        // parameters.
        return constructor.newInstance(message, standardOut, false, null, null);
    }

    /**
     * The two null parameter types match any reference type; a loader without the class fails with
     * an IllegalStateException.
     */
    private static Constructor<?> loadConstructor(ClassLoader classLoader) {
        try {
            Class<?> testOutputReportEntryClass = classLoader.loadClass("org.apache.maven.surefire.api.report.TestOutputReportEntry");
            return ConstructorUtils.getMatchingAccessibleConstructor(
                testOutputReportEntryClass,
                String.class, boolean.class, boolean.class, null, null
            );
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

}
