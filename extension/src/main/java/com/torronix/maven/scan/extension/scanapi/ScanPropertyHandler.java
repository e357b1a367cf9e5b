/*
 * Applies the scan system property to the publish state and reports whether the property was
 * present at all.
 */
package com.torronix.maven.scan.extension.scanapi;

import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableList;
import com.torronix.scan.plugin.internal.service.PublishState;

import java.util.List;
import java.util.Properties;

import org.apache.maven.execution.MavenExecutionResult;

public final class ScanPropertyHandler {

    /**
     * The empty string covers a property given with no value; matching is exact, so TRUE or Yes
     * fall through to the illegal case.
     */
    private static final List<String> PUBLISH_VALUES = ImmutableList.of("", "true", "yes");
    private static final List<String> SUPPRESS_VALUES = ImmutableList.of("false", "no");

    public static boolean applyScanProperty(Properties sysProps, PublishState publishArbiter, MavenExecutionResult mavenExecutionResult) {
        if (sysProps.containsKey("scan")) {
            String value = sysProps.getProperty("scan");
            if (PUBLISH_VALUES.contains(value)) {
                publishArbiter.forcePublish();
                return true;
            }
            if (SUPPRESS_VALUES.contains(value)) {
                publishArbiter.suppress();
                return true;
            }

            // Any other value, including a non-string one that getProperty returns as null,
            // suppresses publishing and adds an error to the result when a result is given; the
            // method still returns true.
            publishArbiter.suppress();
            if (mavenExecutionResult != null) {
                mavenExecutionResult.addException(new IllegalStateException("Illegal value for the 'scan' system property. Actual value was '" + value + "'. Allowed valued are ['true', 'yes', no value] to publish, ['false', 'no'] to prevent publishing."));
            }
            return true;
        } else {
            return false;
        }
    }

}
