/*
 * Captures the Maven project structure of a build session in two steps. At session start the
 * handler snapshots every project in module-tree order, provisions their ids, defers a structure
 * event and sends one project event per snapshot to the IDE plugin consumer. Later,
 * commitProjectStructure merges those snapshots with projects recorded during the build and
 * commits the deferred event. registerEventListeners must run first, because it fills the static
 * eventStore and puts SessionStart and ProjectEventRecorder into the context that the commit
 * reads. Each snapshot stores the positions of its direct modules within the ordered session list.
 */
package com.torronix.maven.scan.extension.internal.capture.structure;

import com.google.inject.Provider;
import com.torronix.enterprise.java.holder.Holder;
import com.torronix.enterprise.java.holder.Holders;
import com.torronix.idea.events.DevelocityIdeaPluginEventConsumer;
import com.torronix.idea.events.MavenProjectEvent_1_0;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableList;
import com.torronix.maven.extension.internal.dep.com.google.common.graph.Traverser;
import com.torronix.maven.internal.WorkspaceDirectoryPomLocator;
import com.torronix.maven.scan.extension.internal.capture.events.EventContext;
import com.torronix.maven.scan.extension.internal.capture.events.ExecutionEventRegistry;
import com.torronix.maven.scan.extension.internal.capture.fileref.FileRefFactory;
import com.torronix.maven.scan.extension.internal.capture.project.ProjectEventRecorder;
import com.torronix.maven.scan.extension.internal.capture.project.ProjectSnapshot;
import com.torronix.maven.scan.extension.internal.capture.timing.SessionStartTimestamp;
import com.torronix.nullability.Nullable;
import com.torronix.scan.eventmodel.EventData;
import com.torronix.scan.eventmodel.maven.MvnProjectStructure_1_1;
import com.torronix.scan.eventmodel.maven.fileref.MvnFileRef_1_0;
import com.torronix.scan.eventmodel.maven.project.MvnProject_1_0;
import com.torronix.scan.plugin.internal.event.DeferredEvent;
import com.torronix.scan.plugin.internal.event.EventSink;
import com.torronix.scan.plugin.internal.ids.IdStore;
import com.torronix.scan.plugin.internal.logging.ScanLogger;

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
     * Static holder that passes the deferred structure event from the session-start handler to
     * commitProjectStructure; it is shared by every use of this class in the same class loader.
     */
    private static final Holder<DeferredEvent<EventData>> eventStore = Holders.create();

    public static void registerEventListeners(EventSink eventSink,
                                              ExecutionEventRegistry registry,
                                              IdStore<ProjectKey> projectIdStore,
                                              Provider<ProjectBuilder> projectBuilder,
                                              WorkspaceDirectoryPomLocator workspaceDirectoryPomLocator,
                                              ScanLogger logger,
                                              DevelocityIdeaPluginEventConsumer develocityIdeaPluginEventConsumer) {
        // The mapper turns only SessionStarted events into a SessionStart and yields empty for
        // every other type; the handler receives that SessionStart together with the raw event and
        // the context.
        registry.register(
                ExecutionEvent.class,
                (executionEvent -> SessionStart.fromSessionStart(executionEvent, projectBuilder.get(), workspaceDirectoryPomLocator, logger)),
                (sessionStart, event, context) -> {
                    // Ids are provisioned before any event is built, because both mapping
                    // functions look each project up with getId.
                    sessionStart.mavenProjects.forEach(p -> projectIdStore.provision(ProjectKey.of(p.projectId)));
                    // The event is deferred at the session start timestamp, so the structure
                    // committed later carries the start time rather than the commit time;
                    // SessionStartTimestamp must already be in the context.
                    eventStore.set(eventSink.defer(context.require(SessionStartTimestamp.class).value));
                    context.add(new ProjectDirectory(sessionStart.workspaceDirectory));
                    // The recorder gets the same snapshot-to-event mapping, so projects recorded
                    // later reach the IDE consumer in the same shape.
                    context.put(ProjectEventRecorder.class, new ProjectEventRecorder(
                            develocityIdeaPluginEventConsumer,
                            toMavenProjectEvent(projectIdStore)));
                    // commitProjectStructure looks this up; if it is absent, the commit does
                    // nothing.
                    context.put(SessionStart.class, sessionStart);

                    // Every session project is emitted now, stamped with the session start event's
                    // timestamp rather than the time of emission.
                    sessionStart.mavenProjects.stream()
                            .map(toMavenProjectEvent(projectIdStore))
                            .forEach(event2 -> develocityIdeaPluginEventConsumer.accept(DevelocityIdeaPluginEventConsumer.TimedEvent.of(event.timestamp, event2)));
                });
    }

    public static void commitProjectStructure(EventContext context, IdStore<ProjectKey> projectIdStore) {
        // Null when no session start was handled; in that case the deferred event in eventStore is
        // never committed.
        SessionStart sessionStart = context.get(SessionStart.class);
        if (sessionStart != null) {
            MvnProjectStructure_1_1 mvnProjectStructure = buildProjectStructure(sessionStart,
                    context.require(ProjectEventRecorder.class).getRecordedProjects(), context.require(FileRefFactory.class), projectIdStore);
            eventStore.get().commit(mvnProjectStructure);
        }
    }

    private static MvnProjectStructure_1_1 buildProjectStructure(SessionStart customProjectStructureEvent,
                                                                 List<ProjectSnapshot> dynamicProjects,
                                                                 FileRefFactory fileRefFactory,
                                                                 IdStore<ProjectKey> projectIdStore) {
        // Session projects come first, so the child indices computed against the session list
        // still point at the same positions in the merged list; dynamic projects are appended
        // after them.
        List<MvnProject_1_0> mavenProjects = Stream.concat(customProjectStructureEvent.mavenProjects.stream(), dynamicProjects.stream())
                .map(toMvnProject(fileRefFactory, projectIdStore))
                .collect(Collectors.toList());
        return new MvnProjectStructure_1_1(customProjectStructureEvent.topLevelProjectName, mavenProjects);
    }

    private final static class SessionStart {
        private final String topLevelProjectName;
        final List<ProjectSnapshot> mavenProjects;
        final File workspaceDirectory;

        private SessionStart(String topLevelProjectName, List<ProjectSnapshot> mavenProjects, File workspaceDirectory) {
            this.topLevelProjectName = topLevelProjectName;
            this.mavenProjects = mavenProjects;
            this.workspaceDirectory = workspaceDirectory;
        }

        static Optional<SessionStart> fromSessionStart(ExecutionEvent event, ProjectBuilder projectBuilder, WorkspaceDirectoryPomLocator workspaceDirectoryPomLocator, ScanLogger logger) {
            if (event.getType() == ExecutionEvent.Type.SessionStarted) {
                // The workspace root comes from the multi-module directory, or from the execution
                // root when that property cannot be read.
                File workspaceDirectory = ExecutionRootLocator.of(event.getSession()).locateRootDirectory();
                // The session's exception, if any, is passed into every snapshot.
                List<ProjectSnapshot> mavenProjects = collectSessionProjects(event.getType(), event.getSession().getAllProjects(), event.getSession().getProjectDependencyGraph(), event.getException());
                String topLevelProjectName = resolveTopLevelName(workspaceDirectory, projectBuilder, workspaceDirectoryPomLocator, logger, event.getSession().getProjectBuildingRequest(), mavenProjects);
                return Optional.of(new SessionStart(topLevelProjectName, mavenProjects, workspaceDirectory));
            }
            return Optional.empty();
        }
    }

    /**
     * The resulting event's name is null when the project name equals the artifactId. For example,
     * artifactId "core" with name "core" gives null, while name "Core Module" is kept.
     */
    private static Function<ProjectSnapshot, MavenProjectEvent_1_0> toMavenProjectEvent(IdStore<ProjectKey> projectIdStore) {
        return projectSnapshot -> {
            String projectName = projectSnapshot.projectId.getArtifactId().equals(projectSnapshot.name) ? null : projectSnapshot.name;
            return new MavenProjectEvent_1_0(
                    projectIdStore.getId(ProjectKey.of(projectSnapshot.projectId)),
                    projectName,
                    projectSnapshot.projectId.getGroupId(),
                    projectSnapshot.projectId.getArtifactId(),
                    projectSnapshot.packaging,
                    projectSnapshot.projectId.getVersion());
        };
    }

    private static Function<ProjectSnapshot, MvnProject_1_0> toMvnProject(FileRefFactory fileRefFactory, IdStore<ProjectKey> projectIdStore) {
        return projectSnapshot -> {
            // The same name rule applies as in toMavenProjectEvent, and the event also carries the
            // base dir, the model version, the child indices and the excluded flag.
            String projectName = projectSnapshot.projectId.getArtifactId().equals(projectSnapshot.name) ? null : projectSnapshot.name;
            return new MvnProject_1_0(
                    projectIdStore.getId(ProjectKey.of(projectSnapshot.projectId)),
                    projectName,
                    projectSnapshot.projectId.getGroupId(),
                    projectSnapshot.projectId.getArtifactId(),
                    projectSnapshot.packaging,
                    projectSnapshot.projectId.getVersion(),
                    toFileRef(fileRefFactory, projectSnapshot.baseDir),
                    projectSnapshot.modelVersion,
                    projectSnapshot.childIndices,
                    projectSnapshot.excluded);
        };
    }

    private static String resolveTopLevelName(File workspaceDirectory, ProjectBuilder projectBuilder, WorkspaceDirectoryPomLocator workspaceDirectoryPomLocator, ScanLogger logger, ProjectBuildingRequest projectBuildingRequest, List<ProjectSnapshot> mavenProjects) {
        // This needs at least one session project, because get(0) throws on an empty list. When
        // the workspace root is the first project's base dir, that project's name is used without
        // building anything.
        if (workspaceDirectory.equals(mavenProjects.get(0).baseDir)) {
            return mavenProjects.get(0).name;
        }
        // Otherwise the pom in the workspace root is built to read its name. A missing pom, a
        // build failure (which returns null) or a null name all leave the Optional empty, and the
        // code falls back to the first project's name.
        return workspaceDirectoryPomLocator.locate(workspaceDirectory).filter(File::exists)
                .map(pomFile -> {
                    try {
                        return projectBuilder.build(pomFile, projectBuildingRequest)
                                .getProject()
                                .getName();
                    } catch (ProjectBuildingException e) {
                        logger.warn("Exception computing top level project name", e);
                        return null;
                    }
                })
                .orElseGet(() -> {
                    logger.debug("Using first Maven session project as top level project name.");
                    return mavenProjects.get(0).name;
                });
    }

    /**
     * Pipeline: gather all projects, map each to its direct modules, find the projects that are no
     * module of another project, flatten each of these depth-first, then snapshot every entry in
     * that order.
     */
    private static List<ProjectSnapshot> collectSessionProjects(ExecutionEvent.Type eventType, List<MavenProject> sessionProjects, ProjectDependencyGraph projectDependencyGraph, Throwable throwable) {
        Set<MavenProject> allProjects = collectAllProjects(sessionProjects);
        Map<MavenProject, Set<MavenProject>> modulesByProjects = mapModulesByProject(allProjects);
        List<MavenProject> rootProjects = expandRootProjects(findTopLevelProjects(allProjects, modulesByProjects), modulesByProjects);
        // projects missing from the dependency graph's sorted projects are marked as skipped
        return rootProjects.stream()
                .map(project -> {
                    // A project that is missing from the dependency graph's sorted projects is
                    // marked skipped.
                    boolean skipped = !projectDependencyGraph.getSortedProjects().contains(project);
                    return ProjectSnapshot.of(eventType, project, findAggregatedIndices(rootProjects, modulesByProjects.get(project)), skipped, throwable);
                })
                .collect(Collectors.toList());
    }

    private static Set<MavenProject> collectAllProjects(Collection<MavenProject> sessionProjects) {
        // the session projects followed by all the projects collected by each of them
        LinkedHashSet<MavenProject> allProjects = new LinkedHashSet<>(sessionProjects);
        sessionProjects.stream()
                .flatMap(p -> Optional.ofNullable(p.getCollectedProjects()).orElse(Collections.emptyList()).stream())
                .forEach(allProjects::add);
        return allProjects;
    }

    private static Map<MavenProject, Set<MavenProject>> mapModulesByProject(Set<MavenProject> allProjects) {
        // toMap would throw on a duplicate key, but the set input has no duplicates.
        return allProjects.stream().collect(Collectors.toMap(Function.identity(), ProjectStructureCapture::getDirectModules));
    }

    private static Set<MavenProject> findTopLevelProjects(Collection<MavenProject> topLevelProjects, Map<MavenProject, Set<MavenProject>> modulesByProject) {
        // A project is top level when no project lists it as a direct module. For example, P with
        // modules A and B gives allModules {A, B}, so the top-level set is {P}.
        Set<MavenProject> allModules = modulesByProject.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        return topLevelProjects.stream().filter(p -> !allModules.contains(p)).collect(Collectors.toSet());
    }

    private static List<MavenProject> expandRootProjects(Set<MavenProject> rootProjects, Map<MavenProject, Set<MavenProject>> modulesByProject) {
        // Several roots come in the iteration order of the top-level set, and each root's tree is
        // kept contiguous.
        return rootProjects.stream()
                .flatMap(project -> flattenModules(project, modulesByProject).stream())
                .collect(Collectors.toList());
    }

    private static ImmutableList<MavenProject> flattenModules(MavenProject rootProject, Map<MavenProject, Set<MavenProject>> modulesByProject) {
        // Pre-order puts each parent before its modules. For example, P with modules A and B,
        // where A has module A1, yields [P, A, A1, B].
        return ImmutableList.copyOf(
                // traverse depth-first, converting every node (MavenProject) to its childNodes (submodules)
                Traverser.forTree(modulesByProject::get)
                        .depthFirstPreOrder(rootProject)
        );
    }

    @SuppressWarnings("deprecation")
    private static Set<MavenProject> getDirectModules(MavenProject project) {
        // No collected projects means the project has no modules.
        if (project.getCollectedProjects() == null) {
            return Collections.emptySet();
        }
        // Collected projects include all descendants, so removing what each child collects leaves
        // only the direct children. For example, P collects {A, A1, B} and A collects {A1}, which
        // leaves {A, B}.
        LinkedHashSet<MavenProject> subProjects = new LinkedHashSet<>(project.getCollectedProjects());
        project.getCollectedProjects().stream()
                .map(MavenProject::getCollectedProjects)
                .filter(Objects::nonNull)
                .forEach(subProjects::removeAll);
        return subProjects;
    }

    /**
     * This returns the positions of the aggregated projects in list order. For example, [P, A, B]
     * with {A, B} gives [1, 2], and an empty set gives an empty list.
     */
    private static List<Integer> findAggregatedIndices(List<MavenProject> allProjects, Set<MavenProject> aggregatedProjects) {
        List<Integer> result = new ArrayList<>();
        for (int i = 0; i < allProjects.size(); i++) {
            if (aggregatedProjects.contains(allProjects.get(i))) {
                result.add(i);
            }
        }
        return result;
    }

    @Nullable
    private static MvnFileRef_1_0 toFileRef(FileRefFactory fileRefFactory, @Nullable File projectBaseDir) {
        // A null base dir yields a null file reference instead of calling the factory.
        return (projectBaseDir != null) ? fileRefFactory.create(projectBaseDir).toMvnFileRef() : null;
    }

    /**
     * Static members only; the class is not meant to be instantiated.
     */
    private ProjectStructureCapture() {
    }

}
