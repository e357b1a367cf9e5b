package com.torronix.maven.common.token;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Carries the {@link NonNullApi} nullability default for this package.
 */
@ParametersAreNonnullByDefault
interface TokenNonNullDefaults {}
