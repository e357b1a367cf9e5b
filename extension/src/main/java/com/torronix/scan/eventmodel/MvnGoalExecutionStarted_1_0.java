/*
 * Event payload for the start of a goal execution, linking it by numeric ids to a project and a
 * plugin, alongside its name, execution id, mojo class name and optional build phase.
 */
package com.torronix.scan.eventmodel;

@MavenVersion
@MavenExtensionVersion
public class MvnGoalExecutionStarted_1_0 implements EventData {

    public final long id;
    public final String name;
    public final String executionId;
    public final long projectId;
    public final String mojoClassName;
    public final long pluginId;
    /**
     * buildPhase is the only optional field; the three other strings are passed through not-null
     * checks.
     */
    @Nullable
    public final String buildPhase;

    public MvnGoalExecutionStarted_1_0(long id, String name, String executionId, long projectId, String mojoClassName, long pluginId, @Nullable String buildPhase) {
        this.id = id;
        this.name = Preconditions.checkNotNull(name);
        this.executionId = Preconditions.checkNotNull(executionId);
        this.projectId = projectId;
        this.mojoClassName = Preconditions.checkNotNull(mojoClassName);
        this.pluginId = pluginId;
        this.buildPhase = buildPhase;
    }

}
