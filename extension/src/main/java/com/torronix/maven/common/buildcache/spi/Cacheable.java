package com.torronix.maven.common.buildcache.spi;

/**
 * A marker interface.
 */
interface Cacheable {

}
