/*
 * Records which Maven plugins each finished project used. It emits at most one plugin description
 * event per plugin and one plugin-application event per plugin and project pair. register keeps
 * two dedup sets and a descriptor cache alive in its listener closure for all later events. For
 * each succeeded or failed project it runs three steps in order: applications from the project's
 * build plugins, descriptions of every plugin the id store holds, then applications that the
 * ProjectPluginRegistry in the event context lists for that project. Descriptors come from
 * MavenPluginManager, and a plugin or pair is only recorded once its descriptor resolves.
 */
package com.torronix.maven.scan.extension.plugins;

import com.torronix.maven.scan.extension.internal.listener.system.AttachmentRegistry;
import com.torronix.maven.scan.extension.internal.listener.system.EventListenerRegistry;
import com.torronix.maven.scan.extension.internal.capture.identity.ProjectId;
import com.torronix.maven.scan.extension.internal.capture.identity.ProjectKey;
import com.torronix.scan.eventmodel.MvnPluginApplication_1_0;
import com.torronix.scan.eventmodel.MvnPlugin_1_0;
import com.torronix.scan.plugin.internal.events.EventSink;
import com.torronix.scan.plugin.internal.hashing.IdStore;
import com.torronix.scan.plugin.internal.timestamp.EventTimestamp;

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

public final class PluginCaptureListener {

    public static void register(
            final EventSink eventSink,
            EventListenerRegistry registry,
            IdStore<ProjectKey> projectIdStore,
            IdStore<PluginId> pluginIdStore,
            MavenPluginManager mavenPluginManager
    ) {
        // Created once per registration and captured by the listener lambda, so deduplication and
        // caching span every project event the listener receives, not just one project.
        Set<PluginId> alreadyCapturedPlugins = new HashSet<>();
        Set<PluginProjectKey> alreadyCapturedPluginApplications = new HashSet<>();
        // Cache shared by plugin and application capture; because computeIfAbsent stores no
        // mapping when the function returns null, a plugin whose descriptor failed to resolve is
        // looked up again the next time it is needed.
        Map<PluginId, PluginDescriptor> pluginDescriptors = new HashMap<>();

        // The converter yields a value only for ProjectSucceeded and ProjectFailed, carrying the
        // project's plugin repositories and repository session needed for descriptor resolution.
        registry.register(ExecutionEvent.class, ProjectExecutionEvent::fromExecutionEvent, (projectExecutionEvent, timestamp, context) -> {
            switch (projectExecutionEvent.projectEventType) {
                case ProjectSucceeded:
                case ProjectFailed:
                    capturePluginApplicationsFromEvent(projectExecutionEvent, projectIdStore, pluginIdStore, eventSink, timestamp, pluginDescriptors, mavenPluginManager, alreadyCapturedPluginApplications);
                    capturePlugins(projectExecutionEvent, pluginIdStore, pluginDescriptors, alreadyCapturedPlugins, mavenPluginManager, eventSink, timestamp);
                    // Context plugins are those added through ProjectPluginRegistry.addPlugin
                    // under this project's key; pairs already recorded from the build plugins in
                    // the first step are skipped by the shared set.
                    capturePluginApplicationsFromContext(projectExecutionEvent, projectIdStore, pluginIdStore, eventSink, timestamp, context, pluginDescriptors, mavenPluginManager, alreadyCapturedPluginApplications);
                    break;
                default:
                    // ignore all other project events
                    break;
            }
        });
    }

    /**
     * Walks every plugin id in the store, not only this project's, and records a description for
     * each one not yet described, resolving it with this event's repositories and session. A
     * plugin whose descriptor resolves to null is left out of alreadyCapturedPlugins, so the next
     * finished project tries it again.
     */
    private static void capturePlugins(
        ProjectExecutionEvent projectExecutionEvent,
        IdStore<PluginId> pluginIdStore,
        Map<PluginId, PluginDescriptor> pluginDescriptors,
        Set<PluginId> alreadyCapturedPlugins,
        MavenPluginManager mavenPluginManager,
        EventSink eventSink,
        EventTimestamp timestamp
    ) {
        for (Map.Entry<PluginId, Long> entry : pluginIdStore.getIds().entrySet()) {
            PluginId pluginId = entry.getKey();
            if (!alreadyCapturedPlugins.contains(pluginId)) {
                PluginDescriptor pluginDescriptor = pluginDescriptors.computeIfAbsent(
                    pluginId,
                    pid -> resolveDescriptor(pid, mavenPluginManager, projectExecutionEvent.repositories, projectExecutionEvent.session)
                );
                if (pluginDescriptor != null) {
                    // The store's numeric id for the plugin becomes the event's plugin reference,
                    // and the remaining fields are copied from the resolved descriptor.
                    eventSink.record(timestamp, new MvnPlugin_1_0(
                        entry.getValue(),
                        pluginDescriptor.getName(),
                        pluginDescriptor.getGroupId(),
                        pluginDescriptor.getArtifactId(),
                        pluginDescriptor.getVersion(),
                        pluginDescriptor.getGoalPrefix(),
                        pluginDescriptor.getRequiredMavenVersion()
                    ));
                    // Marked only after the event is recorded, so each plugin is described at most
                    // once per listener.
                    alreadyCapturedPlugins.add(pluginId);
                }
            }
        }
    }

    /**
     * Builds a Plugin model from the id's coordinates and asks MavenPluginManager for its
     * descriptor. Returns null, which callers treat as skip-and-retry-later, when the version is
     * null or when resolution, parsing or validation of the descriptor fails; other exceptions
     * propagate to the caller.
     */
    private static PluginDescriptor resolveDescriptor(
        PluginId pluginId,
        MavenPluginManager mavenPluginManager,
        List<RemoteRepository> repositories,
        RepositorySystemSession repositorySystemSession
    ) {
        Plugin plugin = new Plugin();
        plugin.setGroupId(pluginId.getGroupId());
        plugin.setArtifactId(pluginId.getArtifactId());
        String version = pluginId.getVersion();
        // No lookup is attempted without a version: an id with a null version yields null here, so
        // that plugin gets neither a description nor any application event.
        if (version == null) {
            return null;
        }
        plugin.setVersion(version);

        try {
            return mavenPluginManager.getPluginDescriptor(plugin, repositories, repositorySystemSession);
        } catch (PluginResolutionException | PluginDescriptorParsingException | InvalidPluginDescriptorException e) {
            return null;
        }
    }

    /**
     * Treats each build plugin of the finished project as applied to it; the Set built by
     * pluginIdsOf has already dropped duplicate ids.
     */
    private static void capturePluginApplicationsFromEvent(
        ProjectExecutionEvent projectExecutionEvent,
        IdStore<ProjectKey> projectIdStore,
        IdStore<PluginId> pluginIdStore,
        EventSink eventSink,
        EventTimestamp timestamp,
        Map<PluginId, PluginDescriptor> pluginDescriptors,
        MavenPluginManager mavenPluginManager,
        Set<PluginProjectKey> alreadyCapturedPluginApplications
    ) {
        ProjectKey projectKey = ProjectKey.of(projectExecutionEvent.projectId);
        for (PluginId pluginId : projectExecutionEvent.pluginIds) {
            capturePluginApplication(projectIdStore, pluginIdStore, eventSink, timestamp, projectKey, pluginId, pluginDescriptors, mavenPluginManager, projectExecutionEvent.repositories, projectExecutionEvent.session, alreadyCapturedPluginApplications);
        }
    }

    /**
     * ProjectPluginRegistry.from attaches an empty registry when the context has none, in which
     * case getPlugins returns an empty list and nothing is recorded.
     */
    private static void capturePluginApplicationsFromContext(
        ProjectExecutionEvent projectExecutionEvent,
        IdStore<ProjectKey> projectIdStore,
        IdStore<PluginId> pluginIdStore,
        EventSink eventSink,
        EventTimestamp timestamp,
        AttachmentRegistry context,
        Map<PluginId, PluginDescriptor> pluginDescriptors,
        MavenPluginManager mavenPluginManager,
        Set<PluginProjectKey> alreadyCapturedPluginApplications
    ) {
        ProjectKey projectKey = ProjectKey.of(projectExecutionEvent.projectId);
        ProjectPluginRegistry projectPluginRegistry = ProjectPluginRegistry.from(context);
        for (PluginId pluginId : projectPluginRegistry.getPlugins(projectKey)) {
            capturePluginApplication(projectIdStore, pluginIdStore, eventSink, timestamp, projectKey, pluginId, pluginDescriptors, mavenPluginManager, projectExecutionEvent.repositories, projectExecutionEvent.session, alreadyCapturedPluginApplications);
        }
    }

    /**
     * Records one application event per plugin and project pair over the listener's lifetime,
     * whether the pair comes from build plugins or from the context registry. When the descriptor
     * cannot be resolved nothing is recorded and the pair stays unmarked for a later retry.
     * ensureId supplies the numeric ids that the event uses to reference the plugin and the
     * project.
     */
    private static void capturePluginApplication(
        IdStore<ProjectKey> projectIdStore,
        IdStore<PluginId> pluginIdStore,
        EventSink eventSink,
        EventTimestamp timestamp,
        ProjectKey projectKey,
        PluginId pluginId,
        Map<PluginId, PluginDescriptor> pluginDescriptors,
        MavenPluginManager mavenPluginManager,
        List<RemoteRepository> repositories,
        RepositorySystemSession repositorySystemSession,
        Set<PluginProjectKey> alreadyCapturedPluginApplications
    ) {
        PluginProjectKey pluginProjectIds = new PluginProjectKey(pluginId, projectKey);
        if (!alreadyCapturedPluginApplications.contains(pluginProjectIds)) {
            PluginDescriptor pluginDescriptor =
                pluginDescriptors.computeIfAbsent(
                    pluginId,
                    pid -> resolveDescriptor(pid, mavenPluginManager, repositories, repositorySystemSession)
                );
            if (pluginDescriptor != null) {
                eventSink.record(timestamp, new MvnPluginApplication_1_0(pluginIdStore.ensureId(pluginId), projectIdStore.ensureId(projectKey)));
                alreadyCapturedPluginApplications.add(pluginProjectIds);
            }
        }
    }

    /**
     * Pairs a plugin with a project it was applied to.
     */
    private static class PluginProjectKey {
        /**
         * Both parts are dereferenced by equals and hashCode, so neither may be null.
         */
        private final PluginId pluginId;
        private final ProjectKey projectKey;

        private PluginProjectKey(PluginId pluginId, ProjectKey projectKey) {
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

            PluginProjectKey that = (PluginProjectKey) o;

            if (!pluginId.equals(that.pluginId)) {
                return false;
            }
            return projectKey.equals(that.projectKey);

        }

        @Override
        public int hashCode() {
            int result = pluginId.hashCode();
            // Standard 31-multiplier combination, e.g. a plugin hash of 2 and a project hash of 5
            // give 31 * 2 + 5 = 67.
            result = 31 * result + projectKey.hashCode();
            return result;
        }
    }

    /**
     * Snapshot of a finished-project ExecutionEvent with what the capture steps need: project
     * identity, plugin repositories, repository session and the ids of its build plugins.
     */
    private static final class ProjectExecutionEvent {
        private final ExecutionEvent.Type projectEventType;
        private final ProjectId projectId;
        private final List<RemoteRepository> repositories;
        private final RepositorySystemSession session;
        private final Set<PluginId> pluginIds;

        private ProjectExecutionEvent(ExecutionEvent.Type projectEventType, ProjectId projectId, List<RemoteRepository> repositories, RepositorySystemSession session, Set<PluginId> pluginIds) {
            this.projectEventType = projectEventType;
            this.projectId = projectId;
            this.repositories = repositories;
            this.session = session;
            this.pluginIds = pluginIds;
        }

        private static ProjectExecutionEvent create(
            ExecutionEvent.Type projectEventType,
            ProjectId projectId,
            List<RemoteRepository> repositories,
            RepositorySystemSession session,
            Set<PluginId> pluginIds
        ) {
            return new ProjectExecutionEvent(projectEventType, projectId, repositories, session, pluginIds);
        }

        /**
         * Returns empty for every event type except ProjectSucceeded and ProjectFailed. The remote
         * plugin repositories are copied into a new ArrayList, so later changes to the project's
         * list do not reach the snapshot.
         */
        private static Optional<ProjectExecutionEvent> fromExecutionEvent(ExecutionEvent event) {
            switch (event.getType()) {
                case ProjectSucceeded:
                case ProjectFailed:
                    return Optional.of(create(
                        event.getType(),
                        ProjectId.of(event.getProject()),
                        new ArrayList<>(event.getProject().getRemotePluginRepositories()),
                        event.getSession().getRepositorySession(),
                        pluginIdsOf(event.getProject())
                    ));
                default:
                    return Optional.empty();
            }
        }

        private static Set<PluginId> pluginIdsOf(MavenProject project) {
            // Wrapping in a HashSet drops build plugins that map to equal PluginId values.
            return new HashSet<>(toPluginIds(project.getBuildPlugins()));
        }

        private static List<PluginId> toPluginIds(List<Plugin> plugins) {
            return plugins.stream().map(PluginId::of).collect(Collectors.toList());
        }
    }
}
