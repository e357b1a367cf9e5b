package com.torronix.maven.extension.api.scan;

import java.util.List;

/**
 * The result of the build, handed to the actions registered with {@link BuildScanApi#buildFinished}.
 */
@FunctionalInterface
public interface BuildResult {

    /**
     * @return the failures of the build, empty if it succeeded
     */
    List<Throwable> getFailures();

}
