package com.torronix.maven.scan.extension.internal.events;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Marker interface annotated with {@link com.torronix.nullability.NonNullApi @ParametersAreNonnullByDefault}.
 */
@ParametersAreNonnullByDefault
interface NonNullPackageMarker {

}
