/*
 * Marks this package's parameters as non-null unless annotated otherwise.
 */
package com.torronix.maven.testdistribution.extension.surefire;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
interface NullabilityMarker {

}
