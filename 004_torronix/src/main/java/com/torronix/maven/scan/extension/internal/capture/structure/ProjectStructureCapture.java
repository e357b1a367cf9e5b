/*
 * Derives the project tree of a Maven session and reports it twice: per-project events to the IDE
 * plugin consumer as soon as the session starts, and one structure event committed later. On
 * SessionStarted the registered callback builds SessionProjects, registers project ids, sets the
 * shared static emitter, publishes the workspace directory and stores SessionProjects in the
 * listener context. commitStructure relies on that order: it reads SessionProjects from the
 * context, adds projects the ProjectEventListener saw that the session event lacked, and commits
 * through the same emitter. Project ids come from one IdStore, so every project must be registered
 * before either mapper looks its id up.
 */
package com.torronix.maven.scan.extension.internal.capture.structure;

import com.google.inject.Provider;
import com.torronix.enterprise.java.deferred.Deferred;
import com.torronix.enterprise.java.deferred.Deferreds;
import com.torronix.idea.events.IdeaPluginEventConsumer;
import com.torronix.idea.events.MavenProjectEvent_1_0;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableList;
import com.torronix.maven.extension.internal.dep.com.google.common.graph.Traverser;
import com.torronix.maven.internal.WorkspaceDirectoryPomLocator;
import com.torronix.maven.scan.extension.internal.capture.emitter.EmitterSource;
import com.torronix.maven.scan.extension.internal.capture.events.CaptureRegistry;
import com.torronix.maven.scan.extension.internal.capture.events.EventListenerContext;
import com.torronix.maven.scan.extension.internal.capture.fileref.FileRefFactory;
import com.torronix.maven.scan.extension.internal.capture.project.ProjectEventListener;
import com.torronix.maven.scan.extension.internal.capture.project.ProjectInfo;
import com.torronix.nullability.Nullable;
import com.torronix.scan.eventmodel.EventData;
import com.torronix.scan.eventmodel.maven.MvnProjectStructure_1_1;
import com.torronix.scan.eventmodel.maven.fileref.MvnFileRef_1_0;
import com.torronix.scan.eventmodel.maven.project.MvnProject_1_0;
import com.torronix.scan.plugin.internal.event.EventEmitter;
import com.torronix.scan.plugin.internal.event.EventSink;
import com.torronix.scan.plugin.internal.ids.IdStore;
import com.torronix.scan.plugin.internal.logging.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.maven.execution.ExecutionEvent;
import org.apache.maven.execution.ProjectDependencyGraph;
import org.apache.maven.project.MavenProject;
import org.apache.maven.project.ProjectBuilder;
import org.apache.maven.project.ProjectBuildingException;
import org.apache.maven.project.ProjectBuildingRequest;

public final class ProjectStructureCapture {
    /**
     * Static and shared by every caller; set by the session-start callback and read in
     * commitStructure.
     */
    private static final Deferred<EventEmitter<EventData>> eventCommitter = Deferreds.create();

    public static void registerListeners(
        EventSink eventBus,
        CaptureRegistry captureRegistry,
        EventListenerContext eventContext,
        IdStore<ProjectKey> projectIdStore,
        Provider<ProjectBuilder> projectBuilderProvider,
        WorkspaceDirectoryPomLocator workspaceDirectoryPomLocator,
        Logger logger,
        IdeaPluginEventConsumer develocityIdeaPluginEventConsumer
    ) {
        // This listener collects further projects during the build, which commitStructure reads
        // back through getProjects.
        eventContext.put(ProjectEventListener.class, new ProjectEventListener(develocityIdeaPluginEventConsumer, projectEventMapper(projectIdStore)));

        captureRegistry.register(ExecutionEvent.class,
            event -> SessionProjects.fromSessionEvent(event, projectBuilderProvider.get(), workspaceDirectoryPomLocator, logger),
            (sessionProjects, captureContext, eventListenerContext) -> {
                // Ids are registered before any mapper below calls idOf for these projects.
                sessionProjects.projects.forEach(p -> projectIdStore.register(ProjectKey.of(p.coordinates)));
                eventCommitter.set(eventBus.createEmitter(eventListenerContext.get(EmitterSource.class).source));

                eventListenerContext.publish(new WorkspaceDirectoryEvent(sessionProjects.workspaceDirectory));

                // Stored after the emitter is set, so finding SessionProjects in commitStructure
                // implies eventCommitter has a value.
                eventListenerContext.put(SessionProjects.class, sessionProjects);

                // One event per project in flattened module order, each tagged with the build id.
                sessionProjects.projects.stream().map(projectEventMapper(projectIdStore)).forEach(projectEvent ->
                    develocityIdeaPluginEventConsumer.accept(IdeaPluginEventConsumer.Envelope.of(captureContext.buildId, projectEvent)));
            });
    }

    public static void commitStructure(EventListenerContext context, IdStore<ProjectKey> projectIdMap) {
        // Null when no session start was captured, in which case no structure is committed.
        SessionProjects sessionProjects = context.find(SessionProjects.class);
        if (sessionProjects != null) {
            MvnProjectStructure_1_1 projectStructure = buildStructure(
                sessionProjects,
                context.get(ProjectEventListener.class).getProjects(),
                context.get(FileRefFactory.class),
                projectIdMap
            );

            eventCommitter.get().commit(projectStructure);
        }
    }

    private static MvnProjectStructure_1_1 buildStructure(
        SessionProjects sessionProjects,
        List<ProjectInfo> dynamicProjects,
        FileRefFactory fnr,
        IdStore<ProjectKey> projectIdMap
    ) {
        Set<ProjectKey> sessionProjectIds = sessionProjects.projects.stream().map(project -> ProjectKey.of(project.coordinates)).collect(Collectors.toSet());

        // The session event projects come first; dynamic projects are added when they
        // were not part of the session event.
        List<MvnProject_1_0> allProjects = Stream.concat(sessionProjects.projects.stream(), dynamicProjects.stream()
                .filter(dynamicProject -> !sessionProjectIds.contains(ProjectKey.of(dynamicProject.coordinates))))
            .map(mvnProjectMapper(fnr, projectIdMap))
            .collect(Collectors.toList());

        return new MvnProjectStructure_1_1(sessionProjects.topLevelName, allProjects);
    }

    private static Function<ProjectInfo, MavenProjectEvent_1_0> projectEventMapper(IdStore<ProjectKey> projectIdMap) {
        return projectInfo -> {
            // The name is left null when it equals the artifactId, so artifactId core with name
            // core sends null while name Core Lib is kept.
            String finalName = projectInfo.coordinates.getArtifactId().equals(projectInfo.name) ? null : projectInfo.name;

            return new MavenProjectEvent_1_0(
                projectIdMap.idOf(ProjectKey.of(projectInfo.coordinates)),
                finalName,
                projectInfo.coordinates.getGroupId(),
                projectInfo.coordinates.getArtifactId(),
                projectInfo.packaging,
                projectInfo.coordinates.getVersion()
            );
        };
    }

    private static Function<ProjectInfo, MvnProject_1_0> mvnProjectMapper(FileRefFactory fnr, IdStore<ProjectKey> projectIdMap) {
        return projectInfo -> {
            String finalName = projectInfo.coordinates.getArtifactId().equals(projectInfo.name) ? null : projectInfo.name;

            return new MvnProject_1_0(
                projectIdMap.idOf(ProjectKey.of(projectInfo.coordinates)),
                finalName,
                projectInfo.coordinates.getGroupId(),
                projectInfo.coordinates.getArtifactId(),
                projectInfo.packaging,
                projectInfo.coordinates.getVersion(),
                fileRefOf(fnr, projectInfo.baseDirectory),
                projectInfo.moduleIndexes,
                projectInfo.configurationFailed,
                projectInfo.failure
            );
        };
    }

    // Maven allows to provide a custom top-level pom, and we have different strategies to resolve the artifact name
    private static String resolveTopLevelName(File workspaceDir, ProjectBuilder projectBuilder, WorkspaceDirectoryPomLocator workspaceDirectoryPomLocator, Logger logger, ProjectBuildingRequest pbr, List<ProjectInfo> mavenProjects) {
        // Requires at least one project; when the workspace directory is the first flattened
        // project's base directory, that project's name is used directly.
        if (!workspaceDir.equals(mavenProjects.get(0).baseDirectory)) {
            // A located pom that is missing, no pom, or a build failure mapping to null all make
            // the Optional empty, so the first project's name is used in each case.
            return workspaceDirectoryPomLocator.locate(workspaceDir).filter(File::exists).map(pomFile -> {
                try {
                    // build the top-level project from the located pom to read its name
                    return projectBuilder.build(pomFile, pbr).getProject().getName();
                } catch (ProjectBuildingException e) {
                    logger.info("Exception computing top level project name", e);
                    return null;
                }
            }).orElseGet(() -> {
                // fall back to the first session project
                logger.debug("Using first Maven session project as top level project name.");
                return mavenProjects.get(0).name;
            });
        }
        return mavenProjects.get(0).name;
    }

    private static List<ProjectInfo> collectProjects(
        ExecutionEvent.Type eventType,
        List<MavenProject> allProjects,
        ProjectDependencyGraph graph,
        Throwable sessionFailure
    ) {
        // Gathers projects, maps each to its direct modules, picks those that are no one's module
        // as roots, then flattens each root's tree.
        Set<MavenProject> projects = collectAllProjects(allProjects);
        Map<MavenProject, Set<MavenProject>> moduleMap = moduleMap(projects);
        Set<MavenProject> rootProjects = rootProjects(projects, moduleMap);
        List<MavenProject> flattenedProjects = flattenProjects(rootProjects, moduleMap);
        return flattenedProjects.stream().map(project -> {
            // A project missing from the sorted dependency graph is flagged as failed
            // configuration.
            boolean configurationFailed = !graph.getSortedProjects().contains(project);
            // Module indexes point into the same flattened list, so they stay valid for consumers
            // reading the list in order.
            return ProjectInfo.create(eventType, project, indexesOf(flattenedProjects, moduleMap.get(project)),
                configurationFailed, sessionFailure);
        }).collect(Collectors.toList());
    }

    // Combines the session projects with the projects collected by each of them.
    private static Set<MavenProject> collectAllProjects(Collection<MavenProject> allProjects) {
        // The linked set keeps session order and drops collected projects already present.
        Set<MavenProject> result = new LinkedHashSet<>(allProjects);
        allProjects.stream()
            .flatMap(project -> Optional.ofNullable(project.getCollectedProjects()).orElse(Collections.emptyList()).stream())
            .forEach(result::add);
        return result;
    }

    private static Map<MavenProject, Set<MavenProject>> moduleMap(Set<MavenProject> allProjects) {
        return allProjects.stream()
            .collect(Collectors.toMap(Function.identity(), ProjectStructureCapture::directModules));
    }

    private static Set<MavenProject> rootProjects(Collection<MavenProject> allProjects, Map<MavenProject, Set<MavenProject>> moduleMap) {
        // Root order comes from hash set iteration, not session order, so the flattened list
        // orders roots accordingly.
        Set<MavenProject> nestedProjects = moduleMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        return allProjects.stream().filter(p -> !nestedProjects.contains(p)).collect(Collectors.toSet());
    }

    private static List<MavenProject> flattenProjects(Set<MavenProject> rootProjects, Map<MavenProject, Set<MavenProject>> moduleMap) {
        return rootProjects.stream()
            .flatMap(rootProject -> treeOf(rootProject, moduleMap).stream())
            .collect(Collectors.toList());
    }

    private static ImmutableList<MavenProject> treeOf(MavenProject rootProject, Map<MavenProject, Set<MavenProject>> moduleMap) {
        // Pre-order puts each project before its modules: root R with modules A, B where A has A1
        // gives R, A, A1, B.
        return ImmutableList.copyOf(Traverser.forTree(moduleMap::get).depthFirstPreOrder(rootProject));
    }

    // Collected projects also contain nested modules; those collected by a child are removed
    // so that only the direct modules remain.
    private static Set<MavenProject> directModules(MavenProject project) {
        // With P collecting A, A1, B and A collecting A1, the result is A and B.
        if (project.getCollectedProjects() == null) {
            return Collections.emptySet();
        }
        Set<MavenProject> result = new LinkedHashSet<>(project.getCollectedProjects());
        project.getCollectedProjects().stream()
            .map(MavenProject::getCollectedProjects)
            .filter(Objects::nonNull)
            .forEach(result::removeAll);
        return result;
    }

    private static List<Integer> indexesOf(List<MavenProject> collection, Set<MavenProject> items) {
        List<Integer> indexes = new ArrayList<>();
        // Linear scan giving ascending indexes: flattened R, A, A1, B with items A, B gives 1, 3.
        for (int i = 0; i < collection.size(); i++) {
            if (items.contains(collection.get(i))) {
                indexes.add(i);
            }
        }
        return indexes;
    }

    @Nullable
    private static MvnFileRef_1_0 fileRefOf(FileRefFactory fnr, @Nullable File projectBaseDir) {
        // A project without a base directory gets no file reference.
        return projectBaseDir != null ? (MvnFileRef_1_0) fnr.create(projectBaseDir).get() : null;
    }

    /**
     * Session-start snapshot: top-level name, flattened project infos and workspace directory.
     */
    private static final class SessionProjects {
        private final String topLevelName;
        final List<ProjectInfo> projects;
        final File workspaceDirectory;

        private SessionProjects(String topLevelName, List<ProjectInfo> projects, File workspaceDirectory) {
            this.topLevelName = topLevelName;
            this.projects = projects;
            this.workspaceDirectory = workspaceDirectory;
        }

        static Optional<SessionProjects> fromSessionEvent(ExecutionEvent event, ProjectBuilder projectBuilder, WorkspaceDirectoryPomLocator workspaceDirectoryPomLocator, Logger logger) {
            if (event.getType() != ExecutionEvent.Type.SessionStarted) {
                return Optional.empty();
            }
            File topDir = SessionWorkspace.of(event.getSession()).directory();
            List<ProjectInfo> mavenProjects = collectProjects(
                event.getType(),
                event.getSession().getAllProjects(),
                event.getSession().getProjectDependencyGraph(),
                event.getException()
            );
            // The name is resolved after collecting because it falls back to the first flattened
            // project.
            String topLevelName = resolveTopLevelName(topDir, projectBuilder, workspaceDirectoryPomLocator, logger, event.getSession().getProjectBuildingRequest(), mavenProjects);
            return Optional.of(new SessionProjects(topLevelName, mavenProjects, topDir));
        }
    }

    private ProjectStructureCapture() {
    }
}
