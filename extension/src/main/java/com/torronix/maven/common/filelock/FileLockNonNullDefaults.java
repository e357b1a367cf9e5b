package com.torronix.maven.common.filelock;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Carries the {@link NonNullApi} nullability default for this package.
 */
@ParametersAreNonnullByDefault
interface FileLockNonNullDefaults {}
