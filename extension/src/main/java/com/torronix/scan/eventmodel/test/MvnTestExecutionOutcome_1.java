package com.torronix.scan.eventmodel.test;

import com.torronix.scan.eventmodel.MavenExtensionVersion;

/**
 * Outcome of one test execution. ABORTED means the test never finished, while FAILED means it
 * finished with a failure.
 */
@MavenExtensionVersion
public enum MvnTestExecutionOutcome_1 {

    /**
     * A test that was not executed (for some reason)
     */
    @MavenExtensionVersion
    SKIPPED,

    /**
     * A test that could not be run to completion because of an unexpected problem
     */
    @MavenExtensionVersion
    ABORTED,

    /**
     * A test that completed but failed
     */
    @MavenExtensionVersion
    FAILED,

    /**
     * A test that successfully completed
     */
    @MavenExtensionVersion
    SUCCESS

}
