package com.torronix.maven.scan.extension.internal.events;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Marker interface annotated with {@link ParametersAreNonnullByDefault @ParametersAreNonnullByDefault}.
 */
@ParametersAreNonnullByDefault
interface NonNullPackageMarker {

}
