/*
 * Extends the fingerprinting-finished event with three required longs and an optional list of
 * longs, all set after the parent constructor stores the goal id and hash.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;

import java.util.List;

@MavenVersion
@MavenExtensionVersion
public class MvnGoalInputsFingerprintingFinished_1_1 extends MvnGoalInputsFingerprintingFinished_1_0 {

    /**
     * implementation, propertyNames and valueInputs are primitive longs, so they cannot be null;
     * fileInputs is the only one of the four that can be absent.
     */
    public final long implementation;
    public final long propertyNames;
    public final long valueInputs;
    @Nullable
    public final List<Long> fileInputs;

    @JsonCreator
    public MvnGoalInputsFingerprintingFinished_1_1(long goalExecutionId, @Nullable byte[] hash, long implementation, long propertyNames, long valueInputs, @Nullable List<Long> fileInputs) {
        super(goalExecutionId, hash);
        this.implementation = implementation;
        this.propertyNames = propertyNames;
        this.valueInputs = valueInputs;
        this.fileInputs = fileInputs;
    }

}
