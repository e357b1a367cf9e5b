/*
 * Adds three long values and an optional list of Long file inputs to the fingerprinting-finished
 * event.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Arrays;
import java.util.List;

@MavenVersion @MavenExtensionVersion
public class MvnGoalInputsFingerprintingFinished_1_1 extends MvnGoalInputsFingerprintingFinished_1_0 {

    /**
     * The three values below are primitives, so they are always present. Only fileInputs can be
     * absent.
     */
    public final long implementation;
    public final long propertyNames;
    public final long valueInputs;

    @Nullable
    public final List<Long> fileInputs;

    @JsonCreator
    public MvnGoalInputsFingerprintingFinished_1_1(long goalExecutionId, @Nullable byte[] hash, long implementation, long propertyNames, long valueInputs, @Nullable List<Long> fileInputs) {
        // The goal execution id and hash are stored by the parent before the added fields, because
        // Java requires the super call to come first.
        super(goalExecutionId, hash);
        this.implementation = implementation;
        this.propertyNames = propertyNames;
        this.valueInputs = valueInputs;
        this.fileInputs = fileInputs;
    }

    @Override
    public String toString() {
        // Puts the added fields ahead of the inherited goalExecutionId and hash.
        return "MvnGoalInputsFingerprintingFinished_1_1{" +
            "implementation=" + implementation +
            ", propertyNames=" + propertyNames +
            ", valueInputs=" + valueInputs +
            ", fileInputs=" + fileInputs +
            ", goalExecutionId=" + goalExecutionId +
            ", hash=" + Arrays.toString(hash) +
            '}';
    }
}
