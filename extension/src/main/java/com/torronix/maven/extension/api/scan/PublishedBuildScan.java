package com.torronix.maven.extension.api.scan;

import java.net.URI;

/**
 * A published build scan, handed to the actions registered with {@link BuildScanApi#buildScanPublished}.
 */
public interface PublishedBuildScan {

    /**
     * @return the id of the published build scan
     */
    String getBuildScanId();

    /**
     * @return the address of the published build scan
     */
    URI getBuildScanUri();

}
