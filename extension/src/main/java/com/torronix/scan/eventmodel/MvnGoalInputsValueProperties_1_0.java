/*
 * Event payload pairing a long id with a required list of byte-array hashes; the constructor
 * checks the list itself but not its elements.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;

import java.util.List;

@MavenVersion
@MavenExtensionVersion
public class MvnGoalInputsValueProperties_1_0 implements EventData {

    public final long id;
    public final List<byte[]> hashes;

    @JsonCreator
    public MvnGoalInputsValueProperties_1_0(long id, List<byte[]> hashes) {
        this.id = id;
        this.hashes = Preconditions.checkNotNull(hashes);
    }

}
