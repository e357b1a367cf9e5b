package com.torronix.maven.common.annotations;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Carries the {@link NonNullApi} nullability default for this package.
 */
@ParametersAreNonnullByDefault
interface AnnotationNonNullDefaults {}
