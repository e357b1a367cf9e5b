/*
 * Event payload describing one plugin under a long id: group id, artifact id and version are
 * required, while name, goal prefix and required Maven version may be null.
 */
package com.torronix.scan.eventmodel;

@MavenVersion
@MavenExtensionVersion
public class MvnPlugin_1_0 implements EventData {

    public final long id;
    @Nullable
    public final String name;
    public final String groupId;
    public final String artifactId;
    public final String version;
    @Nullable
    public final String goalPrefix;
    @Nullable
    public final String requiredMavenVersion;

    public MvnPlugin_1_0(long id, @Nullable String name, String groupId, String artifactId, String version, @Nullable String goalPrefix, @Nullable String requiredMavenVersion) {
        this.id = id;
        this.name = name;
        this.groupId = Preconditions.checkNotNull(groupId);
        this.artifactId = Preconditions.checkNotNull(artifactId);
        this.version = Preconditions.checkNotNull(version);
        this.goalPrefix = goalPrefix;
        this.requiredMavenVersion = requiredMavenVersion;
    }

}
