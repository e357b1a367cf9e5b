package com.torronix.maven.common.buildcache.spi;

/**
 * The descriptor of a cache operation.
 *
 * @param <R> the type of expected result
 */
public interface OperationDescriptor<R> {

}
