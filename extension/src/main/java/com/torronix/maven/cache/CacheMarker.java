/*
 * Empty marker interface whose only content is a suppression of two static-analysis warnings,
 * justified by Maven running user-specified code.
 */
package com.torronix.maven.cache;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

@SuppressFBWarnings(value = {"SECPTI", "SECCI"}, justification = "As a build tool, Maven is an arbitrary code execution engine by design. Pretty much all input is user-specified.")
interface CacheMarker {
}
