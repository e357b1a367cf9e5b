/*
 * Wraps the fingerprint hash of a goal's implementation, which may be null, as a key compared by
 * content. Arrays.equals treats two null fingerprints as equal and Arrays.hashCode gives null the
 * value zero, so all null-fingerprint results form one key.
 */
package com.torronix.maven.scan.extension.goalinputs.fingerprint;

import com.torronix.scan.eventmodel.Nullable;
import com.torronix.scan.plugin.internal.hashing.HashSink;
import com.torronix.scan.plugin.internal.hashing.Hashable;

import java.util.Arrays;

final class Implementation implements Hashable {

    final byte[] fingerprint;

    Implementation(@Nullable byte[] fingerprint) {
        this.fingerprint = fingerprint;
    }

    @Override
    public void hashInto(HashSink spec) {
        spec.putBytes(fingerprint);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Implementation that = (Implementation) o;

        return Arrays.equals(fingerprint, that.fingerprint);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(fingerprint);
    }

}
