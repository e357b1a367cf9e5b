/*
 * Wraps a goal's implementation fingerprint as a key whose identity is its byte content, so equal
 * fingerprints share one implementation id.
 */
package com.torronix.maven.scan.extension.goalinputs;

import com.torronix.scan.eventmodel.Nullable;
import com.torronix.scan.plugin.internal.ids.IdentifiableKey;
import com.torronix.scan.plugin.internal.ids.KeyBuilder;

import java.util.Arrays;

final class ImplementationFingerprint implements IdentifiableKey {

    final byte[] fingerprint;

    ImplementationFingerprint(@Nullable byte[] fingerprint) {
        this.fingerprint = fingerprint;
    }

    @Override
    public void appendTo(KeyBuilder spec) {
        spec.put(fingerprint);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ImplementationFingerprint that = (ImplementationFingerprint) o;

        // Arrays.equals treats two null fingerprints as equal, and Arrays.hashCode gives 0 for
        // null, so a missing fingerprint still works as a key.
        return Arrays.equals(fingerprint, that.fingerprint);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(fingerprint);
    }
}
