/*
 * Empty result type for a probe operation; it carries no data.
 */
package com.torronix.maven.common.buildcache.spi;

public class ProbeResult {
}
