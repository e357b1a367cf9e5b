package com.torronix.maven.common.filelock;

import com.torronix.nullability.NonNullApi;

/**
 * Carries the {@link NonNullApi} nullability default for this package.
 */
@NonNullApi
interface FileLockNonNullDefaults {}
