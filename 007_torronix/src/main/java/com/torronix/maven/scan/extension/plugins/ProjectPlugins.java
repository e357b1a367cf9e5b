/*
 * Records, for each ProjectKey, the plugin ids collected against that project. Callers get the
 * single instance from an EventListenerContext and read each project's list back as a copy.
 */
package com.torronix.maven.scan.extension.plugins;

import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableList;
import com.torronix.maven.scan.extension.internal.capture.event.EventListenerContext;
import com.torronix.maven.scan.extension.internal.capture.project.ProjectKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ProjectPlugins {

    private final Map<ProjectKey, List<PluginId>> pluginsByProject = new HashMap<>();

    public static ProjectPlugins obtain(EventListenerContext context) {
        // The instance is taken from the context, which the constructor comment says is how every
        // instance is created.
        return context.getOrCreate(ProjectPlugins.class, ProjectPlugins::new);
    }

    /**
     * Appends without checking for duplicates, so the same plugin added twice appears twice in
     * getPlugins.
     */
    public void add2(ProjectKey projectKey, PluginId pluginId) {
        pluginsByProject.computeIfAbsent(projectKey, ignored -> new ArrayList<>())
            .add(pluginId);
    }

    List<PluginId> getPlugins(ProjectKey projectKey) {
        List<PluginId> pluginIds = pluginsByProject.get(projectKey);
        // An unknown project gets an empty list, and a known one gets an immutable copy, so
        // callers cannot change the stored list.
        return pluginIds == null ? Collections.emptyList() : ImmutableList.copyOf(pluginIds);
    }

    private ProjectPlugins() {
        // Instances are created through obtain(context)
    }

}
