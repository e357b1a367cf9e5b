/*
 * Empty marker interface carrying the JSR-305 default that parameters are non-null.
 */
package com.torronix.maven.common.result;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
interface NullabilityMarker {}
