/*
 * Wraps the listener of Surefire 3.0.0-M6 and later, where test output is written as an entry
 * object built from the text and a stdout flag.
 */
package com.torronix.maven.testdistribution.extension.surefire;

import com.torronix.enterprise.common.version.Comparisons;
import com.torronix.enterprise.version.SurefireVersion;
import com.torronix.reflect.NotDelegated;

/**
 * Represents the listener created by a Surefire reporter factory's {@code createTestReportListener()}.
 *
 */
public interface SurefireReportListener extends ReportListener {

    static boolean isSupportedBySurefireVersion(SurefireVersion surefireVersionNumber) {
        return Comparisons.isAtLeast(surefireVersionNumber, KnownSurefireVersions.V3_0_0_M6);
    }

    /**
     * The entry is built with the class loader of the wrapped listener, so its class is the one
     * that listener's code knows; the same class loaded by another loader would be a different
     * type.
     */
    @Override
    @NotDelegated
    default void writeTestOutput(String output, boolean stdout) {
        try {
            ClassLoader classLoader = getDelegate().getClass().getClassLoader();
            Object entry = TestOutputReportEntries.createTestOutputReportEntry(classLoader, output, stdout);
            writeTestOutput(entry);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    void writeTestOutput(Object entry);

}
