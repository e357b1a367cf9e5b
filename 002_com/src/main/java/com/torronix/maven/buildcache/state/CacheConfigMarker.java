package com.torronix.maven.buildcache.state;

import com.torronix.nullability.NonNullApi;

/**
 * Marker interface.
 */
@NonNullApi
interface CacheConfigMarker {

}
