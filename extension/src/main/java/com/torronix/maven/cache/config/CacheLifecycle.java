/*
 * Empty package-private interface with no members or annotations.
 */
package com.torronix.maven.cache.config;

interface CacheLifecycle {
}
