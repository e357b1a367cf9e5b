package com.torronix.maven.testdistribution.extension.b;

public interface TestReportListener extends j {


    /**
     * @param surefireVersion the surefire version used
     * @return true if and only if we can use this version
     */
    static boolean isSupportedBySurefireVersion(final SurefireVersion surefireVersion) {
        // Same check as the run-mode branch in ReportEntryFactory.from, so the two should change
        // together.
        return com.torronix.enterprise.b.e.a.b(surefireVersion, SurefireVersions.V3_0_0_M6);
    }

    @com.torronix.e.b
    @Override
    default void writeTestOutput(final String log, final boolean isStdOut) {
        try {
            // The entry is built through the loader of the class of a()'s result, so it comes from
            // the same loader as that object.
            writeTestOutput(
                TestOutputEntryFactory.createTestOutputReportEntry(a().getClass().getClassLoader(), log, isStdOut));
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    void writeTestOutput(final Object log);

}
