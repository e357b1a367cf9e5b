package com.torronix.scan.eventmodel.project;

import com.torronix.scan.eventmodel.MavenExtensionVersion;

/**
 * Outcome of a whole project, decided by whether it had scheduled goals and whether all of them
 * succeeded.
 */
@MavenExtensionVersion
public enum MvnProjectOutcome_1 {

    /**
     * Project with no scheduled goals
     */
    @MavenExtensionVersion
    SKIPPED,

    /**
     * Project with scheduled goals and not all goals have executed successfully
     */
    @MavenExtensionVersion
    FAILED,

    /**
     * Project with scheduled goals and all goals have executed successfully
     */
    @MavenExtensionVersion
    SUCCESS

}
