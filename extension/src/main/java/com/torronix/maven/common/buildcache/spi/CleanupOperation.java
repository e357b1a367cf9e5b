/*
 * Descriptor of a cleanup operation with no parameters; its result type is CleanupResult.
 */
package com.torronix.maven.common.buildcache.spi;

public class CleanupOperation implements OperationDescriptor<CleanupResult> {
}
