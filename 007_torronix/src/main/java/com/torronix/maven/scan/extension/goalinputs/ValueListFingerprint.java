/*
 * Key for a goal's list of value property hashes, letting GoalInputsFingerprinting emit one event
 * per distinct list and reuse its id.
 */
package com.torronix.maven.scan.extension.goalinputs;

import com.torronix.scan.plugin.internal.CollectionUtils;
import com.torronix.scan.plugin.internal.ids.IdentifiableKey;
import com.torronix.scan.plugin.internal.ids.KeyBuilder;

import java.util.List;

/**
 * Implements value equality for a list of byte arrays, such as the value property hashes of a
 * {@link com.torronix.maven.common.internal.goal.fingerprint.FingerprintResult}.
 */
final class ValueListFingerprint implements IdentifiableKey {

    private final List<byte[]> hashes;

    ValueListFingerprint(List<byte[]> hashes) {
       this.hashes = hashes;
    }

    @Override
    public void appendTo(KeyBuilder spec) {
        spec.put(hashes);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ValueListFingerprint that = (ValueListFingerprint) o;

        // List.equals would compare the byte[] elements by reference, so content comparison goes
        // through CollectionUtils, with the matching hash in hashCode.
        return CollectionUtils.byteArraysEqual(hashes, that.hashes);
    }

    @Override
    public int hashCode() {
        return CollectionUtils.byteArraysHashCode(hashes);
    }
}
