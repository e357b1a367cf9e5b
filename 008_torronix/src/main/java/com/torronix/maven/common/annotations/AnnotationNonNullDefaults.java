package com.torronix.maven.common.annotations;

import com.torronix.nullability.NonNullApi;

/**
 * Carries the {@link NonNullApi} nullability default for this package.
 */
@NonNullApi
interface AnnotationNonNullDefaults {}
