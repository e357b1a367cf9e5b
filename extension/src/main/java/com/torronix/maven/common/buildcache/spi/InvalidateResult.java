/*
 * Empty result type for an invalidate operation; it carries no data.
 */
package com.torronix.maven.common.buildcache.spi;

public class InvalidateResult {
}
