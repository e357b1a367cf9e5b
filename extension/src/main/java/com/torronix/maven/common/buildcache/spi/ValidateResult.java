/*
 * Empty result type for a validate operation; it carries no data.
 */
package com.torronix.maven.common.buildcache.spi;

public class ValidateResult {
}
