/*
 * The three outcomes a goal execution can have, stored as the outcome in ExecutionDetails.
 */
package com.torronix.maven.common.buildcache.spi;

public enum ExecutionOutcome {
    EXECUTED, FROM_CACHE, SKIPPED
}
