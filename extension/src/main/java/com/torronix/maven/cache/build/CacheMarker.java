/*
 * Empty package-private marker interface; it declares no members.
 */
package com.torronix.maven.cache.build;

interface CacheMarker {
}
