/*
 * Holds one resource metric as a list of nullable samples indexed by sampling slot. addMissing
 * appends a null slot, and the record methods overwrite an existing slot.
 */
package com.torronix.scan.plugin.internal.resourceusage;

import com.torronix.nullability.Nullable;
import com.torronix.scan.plugin.internal.resourceusage.model.SampleValues;

import java.util.ArrayList;
import java.util.List;

public final class SampleSeries {

    private final List<@Nullable Long> samples = new ArrayList<>();

    @SuppressWarnings({"ConstantConditions"}) // that array is always initialized during `addMissing` invocations
    public void recordSample(int n, long value) {
        // Negative values are rejected outright; an unavailable sample must go through
        // recordUnavailable instead.
        if (value < 0) {
            throw new IllegalArgumentException("Captured sample must be >= 0, was " + value);
        }

        // n must be a slot already added; otherwise List.set throws IndexOutOfBoundsException.
        samples.set(n, value);
    }

    public void recordMissing(int n) {
        samples.set(n, null);
    }

    /**
     * Marks the sample at the given index as unavailable.
     */
    public void recordUnavailable(int n) {
        samples.set(n, SampleValues.UNAVAILABLE);
    }

    void addMissing() {
       this.samples.add(null);
    }

    List<@Nullable Long> getSamples() {
        return samples;
    }

}
