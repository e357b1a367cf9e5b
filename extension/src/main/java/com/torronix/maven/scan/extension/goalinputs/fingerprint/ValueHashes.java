/*
 * Wraps the ordered list of value-input fingerprints so it can act as an IdStore key. equals and
 * hashCode use the IoUtils list helpers instead of List.equals, which would compare the arrays by
 * identity. hashInto writes the whole list into the sink.
 */
package com.torronix.maven.scan.extension.goalinputs.fingerprint;

import com.torronix.scan.plugin.internal.IoUtils;
import com.torronix.scan.plugin.internal.hashing.HashSink;
import com.torronix.scan.plugin.internal.hashing.Hashable;

import java.util.List;

final class ValueHashes implements Hashable {

    private final List<byte[]> hashes;

    ValueHashes(List<byte[]> hashes) {
        this.hashes = hashes;
    }

    @Override
    public void hashInto(HashSink spec) {
        spec.putByteArrays(hashes);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ValueHashes that = (ValueHashes) o;

        return IoUtils.byteArrayListsEqual(hashes, that.hashes);
    }

    @Override
    public int hashCode() {
        return IoUtils.byteArrayListHashCode(hashes);
    }

}
