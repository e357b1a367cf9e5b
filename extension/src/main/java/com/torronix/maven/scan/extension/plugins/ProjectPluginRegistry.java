package com.torronix.maven.scan.extension.plugins;

import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableList;
import com.torronix.maven.scan.extension.internal.listener.system.AttachmentRegistry;
import com.torronix.maven.scan.extension.internal.capture.identity.ProjectKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps track of the plugin IDs seen on each project.
 */
public final class ProjectPluginRegistry {

    /**
     * Gets the registry from the given context, attaching a new registry instance if one doesn't exist.
     */
    public static ProjectPluginRegistry from(AttachmentRegistry context) {
        // Callers for the same context share one instance, so plugins added by one listener are
        // visible to the others.
        return context.findOrAttach(ProjectPluginRegistry.class, ProjectPluginRegistry::new);
    }

    /**
     * Gets all plugin IDs that have been added for the given project.
     *
     * @return the plugins seen on the given project
     */
    List<PluginId> getPlugins(ProjectKey projectKey) {
        List<PluginId> pluginIds = pluginsByProject.get(projectKey);
        // Returns a snapshot, so later addPlugin calls do not change a list already handed out. A
        // project with no plugins gets an empty list, never null.
        return pluginIds == null ? Collections.emptyList() : ImmutableList.copyOf(pluginIds);
    }

    private final Map<ProjectKey, List<PluginId>> pluginsByProject = new HashMap<>();

    /**
     * Adds a plugin ID that has been seen on the given project.
     */
    public void addPlugin(ProjectKey projectKey, PluginId pluginId) {
        // Duplicates are kept in insertion order. Adding the same plugin twice lists it twice;
        // consumers must dedupe.
        pluginsByProject.computeIfAbsent(projectKey, key -> new ArrayList<>()).add(pluginId);
    }

    /**
     * Instances are only obtained through from().
     */
    private ProjectPluginRegistry() {
    }

}
