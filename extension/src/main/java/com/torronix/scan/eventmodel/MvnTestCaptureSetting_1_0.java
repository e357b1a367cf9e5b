/*
 * Event payload holding one nullable list of strings, set once through the Jackson @JsonCreator
 * constructor; equals, hashCode and toString all derive from that list alone.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;

import java.util.List;

@MavenVersion
@MavenExtensionVersion
public class MvnTestCaptureSetting_1_0 implements EventData {
    /**
     * Null and an empty list differ here: equals treats them as unequal, and hashCode gives 0 for
     * null but 1 for an empty list.
     */
    @Nullable
    public final List<String> captureDisabledReasons;

    @JsonCreator
    public MvnTestCaptureSetting_1_0(
        @Nullable List<String> captureDisabledReasons
    ) {
        // The reference is stored as passed and is not copied here.
        this.captureDisabledReasons = captureDisabledReasons;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MvnTestCaptureSetting_1_0 that = (MvnTestCaptureSetting_1_0) o;

        return captureDisabledReasons != null ? captureDisabledReasons.equals(that.captureDisabledReasons) : that.captureDisabledReasons == null;

    }

    @Override
    public int hashCode() {
        return captureDisabledReasons != null ? captureDisabledReasons.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "MvnTestCaptureSetting_1_0{" +
            "captureDisabledReasons=" + captureDisabledReasons +
            '}';
    }
}
