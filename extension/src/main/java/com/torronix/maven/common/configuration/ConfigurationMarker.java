/*
 * Empty interface that carries only a SpotBugs SECPTI suppression annotation.
 */
package com.torronix.maven.common.configuration;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

@SuppressFBWarnings(value = "SECPTI",
    justification = "The configuration code intentionally reads user-specified inputs.")
interface ConfigurationMarker {
}
