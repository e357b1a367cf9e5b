/*
 * Event payload for a file input property, made of an id, a normalization name, hash bytes and a
 * list of root ids, all four required.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;

import java.util.List;

@MavenVersion
@MavenExtensionVersion
public class MvnGoalInputsFileProperty_1_0 implements EventData {

    public final long id;
    public final String normalization;
    public final byte[] hash;
    /**
     * Each entry in roots is a long; this constructor does not check that it matches any root
     * event.
     */
    public final List<Long> roots;

    @JsonCreator
    public MvnGoalInputsFileProperty_1_0(long id, String normalization, byte[] hash, List<Long> roots) {
        this.id = id;
        this.normalization = Preconditions.checkNotNull(normalization);
        this.hash = Preconditions.checkNotNull(hash);
        this.roots = Preconditions.checkNotNull(roots);
    }

}
