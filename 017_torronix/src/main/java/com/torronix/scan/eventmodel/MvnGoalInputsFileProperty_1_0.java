/*
 * Describes one file property of a goal's inputs: an id, a normalization name, a hash and a list
 * of Long roots. Construction rejects null for each of the three reference fields.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Arrays;
import java.util.List;

@MavenVersion @MavenExtensionVersion
public class MvnGoalInputsFileProperty_1_0 implements EventData {

    /**
     * The ID of this inputs file property.
     */
    public final long id;

    /**
     * The normalization name.
     */
    public final String normalization;

    /**
     * The hash of the file property.
     */
    public final byte[] hash;

    public final List<Long> roots;

    @JsonCreator
    public MvnGoalInputsFileProperty_1_0(long id, String normalization, byte[] hash, List<Long> roots) {
        this.id = id;
        this.normalization = Preconditions.checkNotNull(normalization);
        // The array reference is kept as passed, so anyone still holding it can change the bytes
        // this event reports.
        this.hash = Preconditions.checkNotNull(hash);
        this.roots = Preconditions.checkNotNull(roots);
    }

    @Override
    public String toString() {
        return "MvnGoalInputsFileProperty_1_0{" +
            "id=" + id +
            ", normalization='" + normalization + '\'' +
            ", hash=" + Arrays.toString(hash) +
            ", roots=" + roots +
            '}';
    }
}
