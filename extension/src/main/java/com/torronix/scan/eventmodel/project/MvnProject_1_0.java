/*
 * Immutable record of one Maven project that Jackson builds through the annotated constructor. It
 * holds a numeric id, the group, artifact, packaging and version coordinates, the POM version, an
 * optional name and project directory, a list of child Integers and an excluded flag.
 */
package com.torronix.scan.eventmodel.project;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.MavenExtensionVersion;
import com.torronix.scan.eventmodel.Nullable;
import com.torronix.scan.eventmodel.Preconditions;
import com.torronix.scan.eventmodel.fileref.MvnFileRef_1_0;

import java.util.List;

@MavenExtensionVersion
public class MvnProject_1_0 {

    public final long id;

    /**
     * May be null, like projectDir; the constructor checks neither of them.
     */
    @Nullable
    public final String name;

    public final String groupId;

    public final String artifactId;

    public final String packaging;

    public final String version;

    @Nullable
    public final MvnFileRef_1_0 projectDir;

    public final String pomVersion;

    public final List<Integer> children;

    public final boolean excluded;

    @JsonCreator
    public MvnProject_1_0(
        long id,
        @Nullable String name,
        String groupId,
        String artifactId,
        String packaging,
        String version,
        @Nullable MvnFileRef_1_0 projectDir,
        String pomVersion,
        List<Integer> children,
        boolean excluded
    ) {
        this.id = id;
        this.name = name;
        // Each coordinate, pomVersion and children are checked non-null, so a document missing any
        // of them fails during construction.
        this.groupId = Preconditions.checkNotNull(groupId);
        this.artifactId = Preconditions.checkNotNull(artifactId);
        this.packaging = Preconditions.checkNotNull(packaging);
        this.version = Preconditions.checkNotNull(version);
        this.projectDir = projectDir;
        this.pomVersion = Preconditions.checkNotNull(pomVersion);
        this.children = Preconditions.checkNotNull(children);
        this.excluded = excluded;
    }

}
