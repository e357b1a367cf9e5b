package com.torronix.maven.buildcache.state;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Marker interface.
 */
@ParametersAreNonnullByDefault
interface CacheConfigMarker {

}
