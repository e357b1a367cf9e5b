/*
 * An immutable holder for whether the Maven request ran offline.
 */
package com.torronix.maven.scan.extension.build;

public final class OfflineMode {

    public final boolean offline;

    OfflineMode(boolean offline) {
        this.offline = offline;
    }

}
