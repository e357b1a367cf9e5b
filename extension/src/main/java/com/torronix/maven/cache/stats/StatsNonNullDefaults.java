/*
 * Empty package-private interface that carries the JSR-305 non-null parameter default for
 * statistics code.
 */
package com.torronix.maven.cache.stats;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
interface StatsNonNullDefaults {
}
