package com.torronix.maven.scan.extension.internal.events;

import com.torronix.nullability.NonNullApi;

/**
 * Marker interface annotated with {@link com.torronix.nullability.NonNullApi @NonNullApi}.
 */
@NonNullApi
interface NonNullPackageMarker {

}
