/*
 * Writes test output to a newer reporter listener by building its report-entry object through
 * reflection and passing that object on. It also tells callers from which reporter version this
 * path applies.
 */
package com.torronix.maven.testdistribution.extension.surefire;

import com.torronix.enterprise.common.versions.VersionComparisons;
import com.torronix.enterprise.version.VersionNumber;
import com.torronix.maven.extension.internal.dep.org.apache.commons.lang3.reflect.ConstructorUtils;
import com.torronix.maven.extension.internal.dep.org.apache.commons.lang3.reflect.MethodUtils;

public interface ModernTestListener extends TestListener {

    // for surefire >= 3.0.0-M6
    static boolean isSupportedBySurefireVersion(VersionNumber surefireVersion) {
        // True for 3.0.0-M6 and every later version; ReporterFactory uses this to choose this
        // listener over the legacy one.
        return VersionComparisons.isAtLeast(surefireVersion, SurefireVersions.V3_0_0_M6);
    }

    @Override
    default void writeTestOutput(String output, boolean stdOut) {
        try {
            // The entry class comes from the delegate's own loader, so its type matches what the
            // delegate's writeTestOutput method accepts.
            ClassLoader classLoader = getDelegate().getClass().getClassLoader();
            Class<?> testOutputReportEntryClass = classLoader.loadClass("org.apache.maven.surefire.api.report.TestOutputReportEntry");
            // Five constructor arguments: the text, the stdout flag, a fixed false and two nulls;
            // each call builds a fresh entry.
            Object testOutputReportEntry = ConstructorUtils.invokeConstructor(testOutputReportEntryClass, output, stdOut, false, null, null);
            MethodUtils.invokeMethod(getDelegate(), "writeTestOutput", testOutputReportEntry);
        } catch (ReflectiveOperationException e) {
            // Reflective failures, including a missing class, become unchecked.
            throw new IllegalStateException(e);
        }
    }

}
