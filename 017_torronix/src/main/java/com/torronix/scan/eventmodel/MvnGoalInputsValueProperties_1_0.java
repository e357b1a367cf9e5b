/*
 * Holds an id and a required list of byte-array hashes.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;

import java.util.List;

@MavenVersion @MavenExtensionVersion
public class MvnGoalInputsValueProperties_1_0 implements EventData {

    /**
     * The ID of the set of value properties.
     */
    public final long id;

    public final List<byte[]> hashes;

    @JsonCreator
    public MvnGoalInputsValueProperties_1_0(long id, List<byte[]> hashes) {
        this.id = id;
        // Only the list itself is checked. Elements, including null arrays, go in unchecked, and
        // an empty list is accepted.
        this.hashes = Preconditions.checkNotNull(hashes);
    }

    @Override
    public String toString() {
        return "MvnGoalInputsValueProperties_1_0{" +
            "id=" + id +
            ", hashes=" + hashes +
            '}';
    }
}
