/*
 * Records the start of a goal execution with ids for the execution, its project and its plugin,
 * plus its name, execution id, mojo class name and an optional build phase. The three required
 * strings are null-checked. The numeric ids are primitive longs, so they are always present.
 */
package com.torronix.scan.eventmodel;

@MavenVersion @MavenExtensionVersion
public class MvnGoalExecutionStarted_1_0 implements EventData {

    public final long id;

    public final String name;

    public final String executionId;

    public final long projectId;
    public final String mojoClassName;
    public final long pluginId;

    @Nullable
    public final String buildPhase;

    /**
     * Only buildPhase may be null. Empty strings pass the checks on the other strings.
     */
    public MvnGoalExecutionStarted_1_0(long id, String name, String executionId, long projectId, String mojoClassName, long pluginId, @Nullable String buildPhase) {
        this.id = id;
        this.name = Preconditions.checkNotNull(name);
        this.executionId = Preconditions.checkNotNull(executionId);
        this.projectId = projectId;
        this.mojoClassName = Preconditions.checkNotNull(mojoClassName);
        this.pluginId = pluginId;
        this.buildPhase = buildPhase;
    }

    @Override
    public String toString() {
        return "MvnGoalExecutionStarted_1_0{" +
            "id=" + id +
            ", name='" + name + '\'' +
            ", executionId='" + executionId + '\'' +
            ", projectId=" + projectId +
            ", mojoClassName='" + mojoClassName + '\'' +
            ", pluginId=" + pluginId +
            ", buildPhase='" + buildPhase + '\'' +
            '}';
    }
}
