/*
 * Turns the 'scan' system property into a publish decision and reports whether the property was
 * present. If it is absent, the arbiter is left untouched and the method returns false. An empty
 * value, 'true' or 'yes' sets YES. 'false' or 'no' sets NO. Any other value also sets NO and, when
 * an execution result is given, adds an IllegalStateException to it.
 */
package com.torronix.maven.scan.extension.internal.api;

import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableList;
import com.torronix.scan.plugin.internal.services.publish.PublishArbiter;

import java.util.List;
import java.util.Properties;

import org.apache.maven.execution.MavenExecutionResult;

public final class ScanPropertyHandler {
    private static final String scanPropertyName = "scan";
    private static final List<String> publishValues = ImmutableList.of("", "true", "yes");
    private static final List<String> suppressValues = ImmutableList.of("false", "no");

    // Returns whether the 'scan' system property was set; invalid values disable publishing.
    public static boolean apply(Properties sysProps, PublishArbiter publishArbiter, MavenExecutionResult mavenExecutionResult) {
        // Matching is exact and case-sensitive, so 'TRUE' or 'Yes' takes the invalid branch.
        if (sysProps.containsKey("scan")) {
            // getProperty gives null for a non-String entry. Null is in neither list, so that
            // entry also takes the invalid branch.
            String value = sysProps.getProperty("scan");
            if (publishValues.contains(value)) {
                publishArbiter.setDecision(PublishArbiter.Decision.YES);
                return true;
            } else if (suppressValues.contains(value)) {
                publishArbiter.setDecision(PublishArbiter.Decision.NO);
                return true;
            } else {
                publishArbiter.setDecision(PublishArbiter.Decision.NO);
                if (mavenExecutionResult != null) {
                    mavenExecutionResult.addException(new IllegalStateException("Illegal value for the 'scan' system property. Actual value was '" + value + "'. Allowed valued are ['true', 'yes', no value] to publish, ['false', 'no'] to prevent publishing."));
                }

                // An invalid value still counts as set, so the method returns true even though the
                // build gets an error.
                return true;
            }
        } else {
            return false;
        }
    }

    private ScanPropertyHandler() {
    }
}
