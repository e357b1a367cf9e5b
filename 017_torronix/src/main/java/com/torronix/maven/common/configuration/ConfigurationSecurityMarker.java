/*
 * Empty marker interface whose only content is a suppression of the SECPTI static-analysis
 * warning.
 */
package com.torronix.maven.common.configuration;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

@SuppressFBWarnings(
    value = "SECPTI",
    justification = "The configuration code intentionally reads user-specified inputs."
)
interface ConfigurationSecurityMarker {
}
