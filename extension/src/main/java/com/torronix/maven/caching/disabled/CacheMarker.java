/*
 * Empty package-private marker interface that declares no members.
 */
package com.torronix.maven.caching.disabled;

interface CacheMarker {
}
