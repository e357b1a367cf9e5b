/*
 * Reports which Maven plugins each project applied and describes every plugin seen, sending both
 * to the build-scan event sink. When a project succeeds or fails, a snapshot of that project
 * (repositories, repository session, build plugins) drives three steps in this order: applications
 * from the project's build plugins, plugin descriptions for every id in the plugin IdStore, and
 * applications recorded earlier in ProjectPlugins. State shared across all events (a descriptor
 * cache and sets of already-emitted plugins and applications) lives in registerCapture's closure.
 * That state keeps each plugin and each plugin/project pair from being emitted more than once.
 * Descriptors come from MavenPluginManager, and a plugin whose descriptor cannot be resolved is
 * skipped for now.
 */
package com.torronix.maven.scan.extension.plugins;

import com.torronix.maven.scan.extension.internal.capture.event.EventHandlerRegistry;
import com.torronix.maven.scan.extension.internal.capture.event.EventListenerContext;
import com.torronix.maven.scan.extension.internal.capture.project.ProjectId;
import com.torronix.maven.scan.extension.internal.capture.project.ProjectKey;
import com.torronix.scan.eventmodel.MvnPluginApplication_1_0;
import com.torronix.scan.eventmodel.MvnPlugin_1_0;
import com.torronix.scan.plugin.internal.event.EventSink;
import com.torronix.scan.plugin.internal.event.time.Timestamp;
import com.torronix.scan.plugin.internal.id.IdStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.maven.execution.ExecutionEvent;
import org.apache.maven.model.Plugin;
import org.apache.maven.plugin.InvalidPluginDescriptorException;
import org.apache.maven.plugin.MavenPluginManager;
import org.apache.maven.plugin.PluginDescriptorParsingException;
import org.apache.maven.plugin.PluginResolutionException;
import org.apache.maven.plugin.descriptor.PluginDescriptor;
import org.apache.maven.project.MavenProject;
import org.eclipse.aether.RepositorySystemSession;
import org.eclipse.aether.repository.RemoteRepository;

public final class PluginCapture {

    public static void registerCapture(EventSink eventSink, EventHandlerRegistry registry, IdStore<ProjectKey> projectIdStore, IdStore<PluginId> pluginIdStore, MavenPluginManager mavenPluginManager) {
        // Created once for each registration and captured by the handler lambda, so these
        // collections persist across every project event for the rest of the build.
        Set<PluginId> alreadyCapturedPlugins = new HashSet<>();
        Set<PluginApplicationKey> alreadyCapturedPluginApplications = new HashSet<>();
        Map<PluginId, PluginDescriptor> pluginDescriptors = new HashMap<>();
        registry.register(ExecutionEvent.class, ProjectEvent::fromEvent, (event, timestamp, context) -> {
            switch (event.eventType) {
                case ProjectSucceeded:
                case ProjectFailed:
                    // Application steps and the plugin-description step share the descriptor
                    // cache, so a descriptor resolved for an application is reused rather than
                    // fetched again.
                    capturePluginApplications(event, projectIdStore, pluginIdStore, eventSink, timestamp, pluginDescriptors, mavenPluginManager, alreadyCapturedPluginApplications);
                    captureMvnPlugins(event, pluginIdStore, pluginDescriptors, alreadyCapturedPlugins, mavenPluginManager, eventSink, timestamp);
                    capturePluginApplicationsFromContext(event, projectIdStore, pluginIdStore, eventSink, timestamp, context, pluginDescriptors, mavenPluginManager, alreadyCapturedPluginApplications);
                    break;
                default:
                    break;
            }
        });
    }

    private static void captureMvnPlugins(ProjectEvent event, IdStore<PluginId> pluginIdStore, Map<PluginId, PluginDescriptor> pluginDescriptors, Set<PluginId> alreadyCapturedPlugins, MavenPluginManager mavenPluginManager, EventSink eventSink, Timestamp timestamp) {
        // Covers every plugin id the store holds, not only this project's, so a plugin first
        // recorded elsewhere is described when the next project finishes.
        for (Map.Entry<PluginId, Long> entry : pluginIdStore.getIds().entrySet()) {
            PluginId pluginId = entry.getKey();
            if (!alreadyCapturedPlugins.contains(pluginId)) {
                // HashMap.computeIfAbsent stores nothing when the function returns null, so a
                // failed resolution is tried again on a later event instead of being cached as
                // missing.
                PluginDescriptor pluginDescriptor = pluginDescriptors.computeIfAbsent(pluginId, ignored -> resolveDescriptor(pluginId, mavenPluginManager, event.repositories, event.session));
                if (pluginDescriptor != null) {
                    MvnPlugin_1_0 mvnPlugin = new MvnPlugin_1_0(entry.getValue(), pluginDescriptor.getName(), pluginDescriptor.getGroupId(), pluginDescriptor.getArtifactId(),
                        pluginDescriptor.getVersion(), pluginDescriptor.getGoalPrefix(), pluginDescriptor.getRequiredMavenVersion());
                    eventSink.emit(timestamp, mvnPlugin);
                    // Marking happens only after a successful emit, so an unresolved plugin stays
                    // eligible and is retried later.
                    alreadyCapturedPlugins.add(pluginId);
                }
            }
        }
    }

    /**
     * Builds a bare Plugin from the id's coordinates and asks the plugin manager for its
     * descriptor, returning null as the single signal for "no descriptor".
     */
    private static PluginDescriptor resolveDescriptor(PluginId pluginId, MavenPluginManager mavenPluginManager, List<RemoteRepository> repositories, RepositorySystemSession session) {
        Plugin plugin = new Plugin();
        plugin.setGroupId(pluginId.getGroupId());
        plugin.setArtifactId(pluginId.getArtifactId());
        String version = pluginId.getVersion();
        // Without a version there is nothing concrete to resolve, so the manager is not called at
        // all.
        if (version == null) {
            return null;
        }

        plugin.setVersion(version);

        try {
            return mavenPluginManager.getPluginDescriptor(plugin, repositories, session);
        } catch (PluginResolutionException | PluginDescriptorParsingException | InvalidPluginDescriptorException e) {
            return null;
        }
    }

    private static void capturePluginApplications(ProjectEvent event, IdStore<ProjectKey> projectIdStore, IdStore<PluginId> pluginIdStore, EventSink eventSink, Timestamp timestamp, Map<PluginId, PluginDescriptor> pluginDescriptors, MavenPluginManager mavenPluginManager, Set<PluginApplicationKey> alreadyCapturedPluginApplications) {
        ProjectKey projectKey = ProjectKey.of(event.projectId);
        // The ids come from the event's HashSet, so the order in which application events are
        // emitted is not fixed.
        for (PluginId pluginId : event.pluginIds) {
            capturePluginApplication(projectIdStore, pluginIdStore, eventSink, timestamp, projectKey, pluginId, pluginDescriptors, mavenPluginManager,
                event.repositories, event.session, alreadyCapturedPluginApplications);
        }
    }

    private static void capturePluginApplicationsFromContext(ProjectEvent event, IdStore<ProjectKey> projectIdStore, IdStore<PluginId> pluginIdStore, EventSink eventSink, Timestamp timestamp, EventListenerContext context, Map<PluginId, PluginDescriptor> pluginDescriptors, MavenPluginManager mavenPluginManager, Set<PluginApplicationKey> alreadyCapturedPluginApplications) {
        ProjectKey projectKey = ProjectKey.of(event.projectId);
        ProjectPlugins projectPlugins = ProjectPlugins.obtain(context);
        // getPlugins returns an empty list for a project with nothing recorded, so this loop is
        // simply skipped.
        for (PluginId pluginId : projectPlugins.getPlugins(projectKey)) {
            capturePluginApplication(projectIdStore, pluginIdStore, eventSink, timestamp, projectKey, pluginId, pluginDescriptors, mavenPluginManager,
                event.repositories, event.session, alreadyCapturedPluginApplications);
        }
    }

    private static void capturePluginApplication(IdStore<ProjectKey> projectIdStore, IdStore<PluginId> pluginIdStore, EventSink eventSink, Timestamp timestamp, ProjectKey projectKey, PluginId pluginId, Map<PluginId, PluginDescriptor> pluginDescriptors, MavenPluginManager mavenPluginManager, List<RemoteRepository> repositories, RepositorySystemSession session, Set<PluginApplicationKey> alreadyCapturedPluginApplications) {
        // An application is identified by plugin and project together, so a plugin listed both in
        // the build plugins and in ProjectPlugins yields one event.
        PluginApplicationKey key = new PluginApplicationKey(pluginId, projectKey);
        if (!alreadyCapturedPluginApplications.contains(key)) {
            PluginDescriptor pluginDescriptor = pluginDescriptors.computeIfAbsent(pluginId, ignored -> resolveDescriptor(pluginId, mavenPluginManager, repositories, session));
            if (pluginDescriptor != null) {
                eventSink.emit(timestamp, new MvnPluginApplication_1_0(
                    pluginIdStore.getId(pluginId),
                    projectIdStore.getId(projectKey)));
                alreadyCapturedPluginApplications.add(key);
            }
        }
    }

    /**
     * Snapshot taken when the project finishes. It holds what the plugin steps need: the
     * repositories and session used to resolve descriptors, and the project's build plugin ids.
     */
    private static final class ProjectEvent {

        private final ExecutionEvent.Type eventType;
        private final ProjectId projectId;
        private final List<RemoteRepository> repositories;
        private final RepositorySystemSession session;
        private final Set<PluginId> pluginIds;

        private ProjectEvent(ExecutionEvent.Type eventType, ProjectId projectId, List<RemoteRepository> repositories, RepositorySystemSession session, Set<PluginId> pluginIds) {
            this.eventType = eventType;
            this.projectId = projectId;
            this.repositories = repositories;
            this.session = session;
            this.pluginIds = pluginIds;
        }

        private static ProjectEvent create(ExecutionEvent.Type eventType, ProjectId projectId, List<RemoteRepository> repositories, RepositorySystemSession session, Set<PluginId> pluginIds) {
            return new ProjectEvent(eventType, projectId, repositories, session, pluginIds);
        }

        private static Optional<ProjectEvent> fromEvent(ExecutionEvent event) {
            switch (event.getType()) {
                case ProjectSucceeded:
                case ProjectFailed:
                    // The remote plugin repositories are copied into a new ArrayList, so later
                    // descriptor resolution works from this snapshot rather than from the
                    // project's own list.
                    return Optional.of(create(event.getType(), ProjectId.of(event.getProject()), new ArrayList<>(event.getProject().getRemotePluginRepositories()), event.getSession().getRepositorySession(), pluginIdsOf(event.getProject())));
                default:
                    return Optional.empty();
            }
        }

        private static Set<PluginId> pluginIdsOf(MavenProject project) {
            // Collecting into a HashSet removes duplicate ids, so two build plugins with the same
            // PluginId are applied once.
            return new HashSet<>(toPluginIds(project.getBuildPlugins()));
        }

        private static List<PluginId> toPluginIds(List<Plugin> plugins) {
            return plugins.stream()
                .map(PluginId::of)
                .collect(Collectors.toList());
        }


    }

    /**
     * Value key for the applications set. Equality and hash both depend on the plugin id and the
     * project key together.
     */
    private static class PluginApplicationKey {

        private final PluginId pluginId;
        private final ProjectKey projectKey;

        private PluginApplicationKey(PluginId pluginId, ProjectKey projectKey) {
            this.pluginId = pluginId;
            this.projectKey = projectKey;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            PluginApplicationKey that = (PluginApplicationKey) o;

            if (!pluginId.equals(that.pluginId)) {
                return false;
            }
            return projectKey.equals(that.projectKey);
        }

        @Override
        public int hashCode() {
            int result = pluginId.hashCode();
            // Standard 31-multiplier combination; for example, hash codes 2 and 5 give 31 * 2 + 5
            // = 67.
            result = 31 * result + projectKey.hashCode();
            return result;
        }

    }

}
