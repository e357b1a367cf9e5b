package com.torronix.maven.common.token;

import com.torronix.nullability.NonNullApi;

/**
 * Carries the {@link NonNullApi} nullability default for this package.
 */
@NonNullApi
interface TokenNonNullDefaults {}
