package com.torronix.maven.common.mojo;

import com.torronix.nullability.NonNullApi;

/**
 * Empty interface whose only role is to carry the NonNullApi annotation.
 */
@NonNullApi
interface ContextMarker {}
