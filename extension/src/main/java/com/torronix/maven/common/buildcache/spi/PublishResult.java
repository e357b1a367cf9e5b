/*
 * Result of a publish, reporting only whether the output was stored.
 */
package com.torronix.maven.common.buildcache.spi;

public class PublishResult {

    private final boolean stored;

    public PublishResult(boolean stored) {
        this.stored = stored;
    }

    public boolean isStored() {
        return stored;
    }

}
