package com.torronix.scan.eventmodel.output;

import com.torronix.scan.eventmodel.MavenExtensionVersion;

/**
 * Enumeration of the different entities that can be the owners of outputs emitted by Maven.
 */
@MavenExtensionVersion
public enum MvnOutputOwnerRefType_1 {

    /**
     * The output was emitted by a goal
     */
    @MavenExtensionVersion
    GOAL

}
