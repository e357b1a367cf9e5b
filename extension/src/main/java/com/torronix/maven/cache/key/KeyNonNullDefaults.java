/*
 * Empty package-private interface that carries the JSR-305 default marking parameters non-null.
 */
package com.torronix.maven.cache.key;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
interface KeyNonNullDefaults {
}
