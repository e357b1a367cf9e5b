/*
 * Identifies a cache operation by its build cache key bytes together with the mojo execution it
 * belongs to. equals and hashCode compare the key bytes by content, so keys built from separate
 * but equal arrays are equal. hashInto feeds the bytes and then the execution id into the hash
 * sink, in that order.
 */
package com.torronix.maven.scan.extension.buildcache.listener;

import com.torronix.maven.scan.extension.mojoexecution.MojoExecutionId;
import com.torronix.scan.plugin.internal.hashing.Hashable;
import com.torronix.scan.plugin.internal.hashing.HashSink;

import java.util.Arrays;

final class OperationKey implements Hashable {

    private final byte[] buildCacheKey;
    private final MojoExecutionId mojoExecutionId;

    OperationKey(byte[] buildCacheKey, MojoExecutionId mojoExecutionId) {
        // The array is kept as given rather than copied, so changing it afterwards changes this
        // key's equality and hash.
        this.buildCacheKey = buildCacheKey;
        this.mojoExecutionId = mojoExecutionId;
    }

    @Override
    public void hashInto(HashSink spec) {
        spec.putBytes(buildCacheKey);
        mojoExecutionId.hashInto(spec);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OperationKey that = (OperationKey) o;
        return Arrays.equals(buildCacheKey, that.buildCacheKey) && mojoExecutionId.equals(that.mojoExecutionId);
    }

    @Override
    public int hashCode() {
        int result = Arrays.hashCode(buildCacheKey);
        result = 31 * result + mojoExecutionId.hashCode();
        return result;
    }

}
