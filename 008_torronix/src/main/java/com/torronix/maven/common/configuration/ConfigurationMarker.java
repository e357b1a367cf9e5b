/*
 * Empty interface that only carries a non-null API marker and a suppressed SECPTI finding about
 * reading user-supplied inputs.
 */
package com.torronix.maven.common.configuration;

import com.torronix.nullability.NonNullApi;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

@SuppressFBWarnings(value = "SECPTI", justification = "The configuration code intentionally reads user-specified inputs.")
@NonNullApi
interface ConfigurationMarker {
}
