/*
 * Builds Surefire's TestOutputReportEntry reflectively for a given class loader. The constructor
 * is obtained from CONSTRUCTOR_CACHE by passing the loader together with loadConstructor, and each
 * call then fills in the log text and stream flag. The flush flag is always false, and both the
 * test set name and the entry type are null.
 */
package com.torronix.maven.testdistribution.extension.b;

import com.torronix.maven.extension.internal.dep.org.apache.commons.lang3.reflect.ConstructorUtils;

import java.lang.reflect.Constructor;

class TestOutputEntryFactory {
    private static final com.torronix.e.i<ClassLoader, Constructor<?>> CONSTRUCTOR_CACHE = new com.torronix.e.i<>();

    static Object createTestOutputReportEntry(ClassLoader classLoader, String log, boolean isStdOut) throws ReflectiveOperationException {
        Constructor<?> constructor = CONSTRUCTOR_CACHE.a(classLoader, TestOutputEntryFactory::loadConstructor);
        return constructor.newInstance(
            log,
            isStdOut,
            false, // flush
            null,    // testSetName
            null);   // reportEntryType
    }

    private static Constructor<?> loadConstructor(ClassLoader classLoader) {
        try {
            Class<?> clazz = classLoader.loadClass("org.apache.maven.surefire.api.report.TestOutputReportEntry");
            // The two null parameter types accept any non-primitive type, so the types of the
            // test-set-name and entry-type parameters never have to be loaded here.
            return ConstructorUtils.getMatchingAccessibleConstructor(
                clazz,
                String.class,  // log
                boolean.class, // isStdOut
                boolean.class, // flush
                null,          // testSetName
                null);         // reportEntryType
        } catch (ClassNotFoundException e) {
            // A missing class is rethrown unchecked, which also lets this method serve as a plain
            // function argument.
            throw new IllegalStateException(e);
        }
    }
}
