/*
 * Identifies a single mojo execution of a project by project, plugin, execution id, goal and,
 * recursively, the ids of the executions it forks. Two identities coexist: equals and hashCode
 * delegate only to the MojoExecution the id was created from, while hashInto hashes the
 * descriptive fields and ignores that object. Map lookups such as the fork parent map therefore
 * follow the MojoExecution's own equality, while the numeric ids drawn through hashing follow the
 * field values.
 */
package com.torronix.maven.scan.extension.mojoexecution;

import com.torronix.maven.common.mojo.ExecutionContext;
import com.torronix.maven.extension.internal.dep.com.google.common.base.Objects;
import com.torronix.maven.scan.extension.plugins.PluginId;
import com.torronix.maven.scan.extension.internal.capture.identity.ProjectId;
import com.torronix.scan.plugin.internal.hashing.Hashable;
import com.torronix.scan.plugin.internal.hashing.HashSink;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.maven.model.Plugin;
import org.apache.maven.plugin.MojoExecution;
import org.apache.maven.project.MavenProject;

public final class MojoExecutionId implements Hashable {

    /**
     * The MojoExecution this id was created from; it takes part only in equals and hashCode, not
     * in hashInto or toString.
     */
    private final Object identity;

    private final ProjectId project;

    private final PluginId plugin;

    private final String executionId;

    private final String goal;

    private final List<MojoExecutionId> forkedMojoExecutionIds;

    private MojoExecutionId(Object identity, ProjectId project, PluginId plugin, String executionId, String goal, List<MojoExecutionId> forkedMojoExecutionIds) {
        this.identity = identity;
        this.project = project;
        this.plugin = plugin;
        this.executionId = executionId;
        this.goal = goal;
        this.forkedMojoExecutionIds = forkedMojoExecutionIds;
    }

    public static MojoExecutionId fromGoalExecution(ExecutionContext goalExecution) {
        return create(goalExecution.getProject(), goalExecution.getMojoExecution());
    }

    public static MojoExecutionId create(MavenProject mavenProject, MojoExecution mojoExecution) {
        // Walks the lists that are the values of the forked-executions map and creates ids for
        // them recursively, for the same project; the map keys are dropped, and the list order
        // follows the map's iteration order.
        List<MojoExecutionId> forkedMojoExecutionId = mojoExecution.getForkedExecutions()
            .entrySet()
            .stream()
            .flatMap(entry -> entry.getValue()
                .stream()
                .map(forkedMojoExecution -> MojoExecutionId.create(mavenProject, forkedMojoExecution)))
            .collect(Collectors.toList());

        Plugin plugin = mojoExecution.getPlugin();
        return new MojoExecutionId(
            mojoExecution,
            ProjectId.of(mavenProject),
            PluginId.of(plugin),
            mojoExecution.getExecutionId(),
            mojoExecution.getGoal(),
            forkedMojoExecutionId
        );
    }

    public ProjectId getProject() {
        return project;
    }

    public PluginId getPlugin() {
        return plugin;
    }

    public String getExecutionId() {
        return executionId;
    }

    public List<MojoExecutionId> getForkedMojoExecutionIds() {
        return forkedMojoExecutionIds;
    }

    @Override
    public void hashInto(HashSink spec) {
        // The order is project, plugin, execution id, goal, then each forked id in list order;
        // changing this order or the fields changes every hash built from it.
        project.hashInto(spec);
        plugin.hashInto(spec);
        spec.putString(executionId);
        spec.putString(goal);
        forkedMojoExecutionIds.forEach(forkedMojoExecutionId -> forkedMojoExecutionId.hashInto(spec));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MojoExecutionId that = (MojoExecutionId) o;
        // Only the wrapped MojoExecution decides equality; two ids with the same fields but
        // different MojoExecution objects are equal only if those objects are.
        return Objects.equal(identity, that.identity);
    }

    @Override
    public int hashCode() {
        // Consistent with equals; identity is never null when built by create, because the
        // MojoExecution has already been dereferenced there.
        return identity.hashCode();
    }

    @Override
    public String toString() {
        return "MojoExecutionId{" +
            "project='" + project + '\'' +
            ", plugin=" + plugin +
            ", executionId='" + executionId + '\'' +
            ", goal='" + goal + '\'' +
            ", forkedMojoExecutionIds=" + forkedMojoExecutionIds +
            '}';
    }

}
