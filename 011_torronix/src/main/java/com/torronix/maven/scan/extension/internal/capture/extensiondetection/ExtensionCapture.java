/*
 * Wires three hooks into the ExtensionRegistry that together report which extensions contributed
 * Maven listener components. When the execution request appears, listener implementation classes
 * from the Plexus container go into a new ListenerCollection. At SessionStarted, the classes found
 * through each distinct project realm and the request's execution listener are merged into that
 * same collection. When the result arrives, the classes are grouped by code source and loader, and
 * each group is resolved by ExtensionDetector. One extension event is emitted per group, and any
 * registered CaptureListeners are notified along the way.
 */
package com.torronix.maven.scan.extension.internal.capture.extensiondetection;

import com.torronix.develocity.agent.maven.api.DevelocityListener;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ArrayListMultimap;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ListMultimap;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.Multimap;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.MultimapBuilder;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.SetMultimap;
import com.torronix.maven.scan.extension.internal.capture.fileref.FileRefFactory;
import com.torronix.maven.scan.extension.internal.capture.registry.ExtensionRegistry;
import com.torronix.nullability.Nullable;
import com.torronix.scan.eventmodel.maven.extensions.MvnExtensionListenerType_1;
import com.torronix.scan.eventmodel.maven.extensions.MvnExtensionListener_1_0;
import com.torronix.scan.eventmodel.maven.extensions.MvnExtension_1_0;
import com.torronix.scan.plugin.internal.events.EventSink;
import com.torronix.scan.plugin.internal.logging.BuildLogger;
import com.torronix.scan.plugin.internal.values.StorableValue;
import com.torronix.scan.plugin.internal.values.StoreFactory;
import com.torronix.scan.plugin.internal.values.ValueStore;
import com.torronix.scan.plugin.internal.values.ValueWriter;

import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.maven.AbstractMavenLifecycleParticipant;
import org.apache.maven.eventspy.EventSpy;
import org.apache.maven.execution.ExecutionEvent;
import org.apache.maven.execution.ExecutionListener;
import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.execution.MavenExecutionResult;
import org.apache.maven.execution.MojoExecutionListener;
import org.apache.maven.execution.ProjectExecutionListener;
import org.apache.maven.execution.scope.WeakMojoExecutionListener;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.PlexusContainer;
import org.codehaus.plexus.classworlds.realm.ClassRealm;
import org.codehaus.plexus.component.repository.ComponentDescriptor;

/**
 * Collects the listener components registered in the Plexus container and the project class realms,
 * groups them by their code source and emits one {@link MvnExtension_1_0} event per extension
 * once the {@link MavenExecutionResult} is available.
 */
public final class ExtensionCapture {
    /**
     * Orders the emitted listener entries by class name, so the event content does not depend on
     * multimap or hash iteration order.
     */
    private static final Comparator<MvnExtensionListener_1_0> BY_CLASS_NAME = Comparator.comparing(l -> l.className);

    /**
     * The value store is created once here and captured by the result hook, so every extension id
     * for this registration comes from the same store.
     */
    public static void register(EventSink eventSink, ExtensionRegistry extensionRegistry, PlexusContainer container, BuildLogger logger) {
        ValueStore valueStore = StoreFactory.create();

        // The later hooks read the collection with store.get, so they depend on this request hook
        // having put the ListenerCollection first.
        extensionRegistry
            .register(
                MavenExecutionRequest.class,
                request -> ListenerHolder.fromContainer(container, logger),
                (holder, request, store) -> store
                    .put(new ListenerCollection())
                    .listenersByType
                    .putAll(holder.listenersByType)
            )
            .register(
                ExecutionEvent.class,
                event -> ListenerHolder.fromEvent(event, container, logger),
                (holder, event, store) -> store
                    .get(ListenerCollection.class)
                    .listenersByType
                    .putAll(holder.listenersByType)
            )
            .register(MavenExecutionResult.class, (result, target, store) -> {
                // FileRefFactory is taken with get, while ListenerList is taken with find and may
                // be absent, which is why listenerList is null-checked below.
                FileRefFactory fileRefFactory = store.get(FileRefFactory.class);
                ListenerList listenerList = store.find(ListenerList.class);
                // A new detector is built per result, but its descriptor cache is static, so
                // descriptors for equal keys from earlier calls can be reused.
                ExtensionDetector extensionDetector = ExtensionDetector.create(fileRefFactory, logger);
                // The grouping keys are code source plus class loader, so one jar loaded by two
                // realms yields two events.
                Map<CodeSourceKey, List<Map.Entry<MvnExtensionListenerType_1, Class<?>>>> listenersByCodeSource =
                    groupByCodeSource(store.get(ListenerCollection.class).listenersByType);
                listenersByCodeSource.forEach((codeSourceKey, listeners) -> {
                    ExtensionDetector.ExtensionDescriptor extensionDescriptor = extensionDetector.detect(codeSourceKey);
                    ExtensionMetadata metadata = new ExtensionMetadata(
                        extensionDescriptor.groupId,
                        extensionDescriptor.artifactId,
                        extensionDescriptor.version,
                        extensionDescriptor.realmId,
                        extensionDescriptor.fileName
                    );
                    // Listeners hear about each group's loader just before its event is emitted,
                    // and only when any are registered. A loader that backs several code sources
                    // is reported once per code source.
                    if (listenerList != null && !listenerList.isEmpty()) {
                        listenerList.notifyClassLoader(codeSourceKey.classLoader);
                    }
                    // The id is derived from the metadata (coordinates, realm and file name), not
                    // from the file reference, so groups with equal metadata pass equal values to
                    // idOf.
                    eventSink.emit(target,
                        new MvnExtension_1_0(
                            valueStore.idOf(metadata),
                            extensionDescriptor.groupId,
                            extensionDescriptor.artifactId,
                            extensionDescriptor.version,
                            extensionDescriptor.location,
                            extensionDescriptor.realmId,
                            extensionDescriptor.applicationType,
                            toListeners(listeners)
                        )
                    );
                });
                // notifyComplete runs once after all groups, even when no group was found.
                if (listenerList != null) {
                    listenerList.notifyComplete();
                }
            });
    }

    /**
     * Classes whose protection domain has no code source cannot be located and are dropped.
     * groupingBy builds a HashMap, so the groups are visited in no fixed order.
     */
    private static Map<CodeSourceKey, List<Map.Entry<MvnExtensionListenerType_1, Class<?>>>> groupByCodeSource(Multimap<MvnExtensionListenerType_1, Class<?>> listenersByType) {
        return listenersByType.entries()
            .stream()
            .filter(e -> e.getValue().getProtectionDomain().getCodeSource() != null)
            .collect(
                Collectors.groupingBy(
                    e -> new CodeSourceKey(
                        e.getValue().getProtectionDomain().getCodeSource(),
                        e.getValue().getClassLoader()
                    )
                )
            );
    }

    /**
     * Merges the entries of one class name into a single listener carrying all its types. For
     * example, a class listed under EVENT_SPY and AVAILABLE_EXECUTION_LISTENER becomes one entry
     * with both types, sorted in enum declaration order. Each entry does a linear search over the
     * groups built so far.
     */
    private static List<MvnExtensionListener_1_0> toListeners(List<Map.Entry<MvnExtensionListenerType_1, Class<?>>> listenerTypes) {
        List<ListenerGroup> groups = new ArrayList<>();
        listenerTypes.forEach(l -> {
            Optional<ListenerGroup> matchingGroup = groups.stream()
                .filter(g -> Objects.equals(g.className, l.getValue().getName()))
                .findFirst();
            if (matchingGroup.isPresent()) {
                matchingGroup.get().listenerTypes.add(l.getKey());
            } else {
                ListenerGroup group = new ListenerGroup(l.getValue().getName());
                group.listenerTypes.add(l.getKey());
                groups.add(group);
            }
        });
        return groups.stream()
            .map(g -> new MvnExtensionListener_1_0(g.className, g.listenerTypes
                .stream()
                .sorted()
                .collect(Collectors.toList())))
            .sorted(BY_CLASS_NAME)
            .collect(Collectors.toList());
    }

    /**
     * Identity of an extension as stored in the value store. writeTo hands the five fields to the
     * writer in a fixed order, passing nulls as they are.
     */
    static final class ExtensionMetadata implements StorableValue {
        final @Nullable String groupId;
        final @Nullable String artifactId;
        final @Nullable String version;
        final @Nullable String realmName;
        final @Nullable String extensionFileName;

        private ExtensionMetadata(
            @Nullable String groupId,
            @Nullable String artifactId,
            @Nullable String version,
            @Nullable String realmName,
            @Nullable String extensionFileName
        ) {
            this.groupId = groupId;
            this.artifactId = artifactId;
            this.version = version;
            this.realmName = realmName;
            this.extensionFileName = extensionFileName;
        }

        @Override
        public void writeTo(ValueWriter spec) {
            spec.write(groupId);
            spec.write(artifactId);
            spec.write(version);
            spec.write(realmName);
            spec.write(extensionFileName);
        }
    }

    /**
     * Accumulates listeners across the hooks. Hash-set values per enum key make a class that
     * several hooks or realms report appear once per listener type.
     */
    private static final class ListenerCollection {
        private final Multimap<MvnExtensionListenerType_1, Class<?>> listenersByType = MultimapBuilder
            .enumKeys(MvnExtensionListenerType_1.class)
            .hashSetValues()
            .build();
    }

    private static final class ListenerHolder {
        private final Multimap<MvnExtensionListenerType_1, Class<?>> listenersByType;

        private ListenerHolder(Multimap<MvnExtensionListenerType_1, Class<?>> listenersByType) {
            this.listenersByType = listenersByType;
        }

        /**
         * This is always present. The container is queried with whatever context class loader the
         * thread has at request time.
         */
        private static java.util.Optional<ListenerHolder> fromContainer(PlexusContainer container, BuildLogger logger) {
            return java.util.Optional.of(new ListenerHolder(collectListeners(container, logger)));
        }


        /**
         * At SessionStarted the session exposes all projects, whose realms are then scanned. Every
         * other event type yields an empty result.
         */
        private static java.util.Optional<ListenerHolder> fromEvent(ExecutionEvent event, PlexusContainer container, BuildLogger logger) {
            if (event.getType() == ExecutionEvent.Type.SessionStarted) {
                MavenExecutionRequest request = event.getSession().getRequest();
                ListMultimap<MvnExtensionListenerType_1, Class<?>> listenersByType =
                    collectFromProjects(container, logger, event.getSession().getAllProjects());
                addExecutionListener(request, listenersByType);
                return java.util.Optional.of(new ListenerHolder(listenersByType));
            }
            return java.util.Optional.empty();
        }

        /**
         * Collect all listeners from all distinct project {@link ClassRealm}s.
         */
        private static ListMultimap<MvnExtensionListenerType_1, Class<?>> collectFromProjects(PlexusContainer container, BuildLogger logger, List<MavenProject> projects) {
            // An ArrayListMultimap keeps duplicates, so a class found in several realms appears
            // several times here. The set values of ListenerCollection collapse them when merged.
            ListMultimap<MvnExtensionListenerType_1, Class<?>> collectedListenersByType = ArrayListMultimap.create();
            // Projects may share a realm, and the set ensures each realm is scanned only once.
            Set<ClassLoader> processedClassloaders = new HashSet<>();
            Thread currentThread = Thread.currentThread();
            ClassLoader currentClassloader = currentThread.getContextClassLoader();
            for (MavenProject project : projects) {
                ClassRealm classRealm = project.getClassRealm();
                if (classRealm != null && processedClassloaders.add(classRealm)) {
                    // The context class loader is switched to each project realm for the duration
                    // of its lookup.
                    currentThread.setContextClassLoader(classRealm);
                    collectedListenersByType.putAll(collectListeners(container, logger));
                }
            }
            // The original loader is restored after the loop. collectListenersOfType catches every
            // Throwable, so a failed lookup does not skip this restore.
            currentThread.setContextClassLoader(currentClassloader);
            return collectedListenersByType;
        }

        /**
         * Records the class of the request's active listener instance as EXECUTION_LISTENER. This
         * is separate from the AVAILABLE_EXECUTION_LISTENER components found in the container.
         */
        private static void addExecutionListener(MavenExecutionRequest mavenExecutionRequest, ListMultimap<MvnExtensionListenerType_1, Class<?>> collectedListnersByType) {
            ExecutionListener executionListener = mavenExecutionRequest.getExecutionListener();
            if (executionListener != null) {
                collectedListnersByType.put(MvnExtensionListenerType_1.EXECUTION_LISTENER, executionListener.getClass());
            }
        }

        /**
         * Each listener interface is queried on its own, so a failed lookup for one type drops
         * only that type. The results go into a set multimap keyed by enum.
         */
        private static Multimap<MvnExtensionListenerType_1, Class<?>> collectListeners(PlexusContainer container, BuildLogger logger) {
            SetMultimap<MvnExtensionListenerType_1, Class<?>> collectedListnersByType = MultimapBuilder
                .enumKeys(MvnExtensionListenerType_1.class)
                .hashSetValues()
                .build();

            // register new listeners here
            collectListenersOfType(EventSpy.class, MvnExtensionListenerType_1.EVENT_SPY, container, collectedListnersByType, logger);
            collectListenersOfType(AbstractMavenLifecycleParticipant.class, MvnExtensionListenerType_1.ABSTRACT_MAVEN_LIFECYCLE_PARTICIPANT, container, collectedListnersByType, logger);
            collectListenersOfType(ExecutionListener.class, MvnExtensionListenerType_1.AVAILABLE_EXECUTION_LISTENER, container, collectedListnersByType, logger);
            collectListenersOfType(ProjectExecutionListener.class, MvnExtensionListenerType_1.PROJECT_EXECUTION_LISTENER, container, collectedListnersByType, logger);
            collectListenersOfType(MojoExecutionListener.class, MvnExtensionListenerType_1.MOJO_EXECUTION_LISTENER, container, collectedListnersByType, logger);
            collectListenersOfType(WeakMojoExecutionListener.class, MvnExtensionListenerType_1.WEAK_MOJO_EXECUTION_LISTENER, container, collectedListnersByType, logger);
            collectListenersOfType(DevelocityListener.class, MvnExtensionListenerType_1.DEVELOCITY_LISTENER, container, collectedListnersByType, logger);

            return collectedListnersByType;
        }

        /**
         * Catching Throwable rather than Exception also turns errors such as NoClassDefFoundError
         * during lookup into a debug log line.
         */
        private static void collectListenersOfType(Class<?> type, MvnExtensionListenerType_1 listenerType, PlexusContainer container, Multimap<MvnExtensionListenerType_1, Class<?>> collectedListnersByType, BuildLogger logger) {
            try {
                container.getComponentDescriptorList(type.getName())
                    .forEach(descriptor -> addListenerOfRuntimeType(listenerType, collectedListnersByType, descriptor));
            } catch (Throwable t) {
                logger.debug("Error capturing extension listeners for type '" + listenerType + "'", t);
            }
        }

        /**
         * Uses the descriptor's implementation class, so no component instance is looked up here.
         */
        private static void addListenerOfRuntimeType(MvnExtensionListenerType_1 listenerType, Multimap<MvnExtensionListenerType_1, Class<?>> collectedListenersByType, ComponentDescriptor<?> descriptor) {
            collectedListenersByType.put(listenerType, descriptor.getImplementationClass());
        }
    }

    /**
     * A mutable bucket used only inside toListeners to gather every listener type of one class
     * name.
     */
    private static final class ListenerGroup {

        final String className;
        final List<MvnExtensionListenerType_1> listenerTypes;

        ListenerGroup(String className) {
            this.className = className;
            this.listenerTypes = new ArrayList<>();
        }
    }

    /**
     * Both fields must be non-null, since equals and hashCode dereference them.
     */
    static final class CodeSourceKey {
        final CodeSource codeSource;
        final ClassLoader classLoader;

        CodeSourceKey(CodeSource codeSource, ClassLoader classLoader) {
            this.codeSource = codeSource;
            this.classLoader = classLoader;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            CodeSourceKey that = (CodeSourceKey) o;
            // CodeSource.equals compares the location and the certificates.
            if (!codeSource.equals(that.codeSource)) {
                return false;
            }
            return classLoader.equals(that.classLoader);
        }

        @Override
        public int hashCode() {
            int result = codeSource.hashCode();
            // This combines the same two fields that equals compares, which keeps hashCode
            // consistent with equals.
            result = 31 * result + classLoader.hashCode();
            return result;
        }
    }
}
