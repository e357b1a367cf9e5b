/*
 * Guice scope that ties instances to the Maven project being built on the current thread. As an
 * EventSpy it receives execution events: a project or mojo start pushes the project onto a
 * per-thread stack and creates that project's map the first time it is seen, and each end event
 * pops one entry. A scoped provider reads the top of the calling thread's stack and returns the
 * instance cached for that project, creating it once. The per-project maps are shared by all
 * threads; each stack belongs to one thread.
 */
package com.torronix.maven.common.inject;

import com.google.inject.Key;
import com.google.inject.OutOfScopeException;
import com.google.inject.Provider;
import com.google.inject.Scope;
import com.torronix.maven.extension.internal.dep.com.google.common.cache.CacheBuilder;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableSet;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.maven.eventspy.EventSpy;
import org.apache.maven.execution.ExecutionEvent;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.project.MavenProject;

class ProjectScope implements Scope, EventSpy {

    /**
     * A project start and each mojo start inside it both push the same project, and each end pops
     * once, so ProjectStarted, MojoStarted, MojoSucceeded, ProjectSucceeded takes the depth
     * through 1, 2, 1, 0.
     */
    private static final Set<ExecutionEvent.Type> projectStartTypes = ImmutableSet.of(ExecutionEvent.Type.ProjectStarted, ExecutionEvent.Type.MojoStarted);
    private static final Set<ExecutionEvent.Type> projectEndTypes = ImmutableSet.of(ExecutionEvent.Type.ProjectSucceeded, ExecutionEvent.Type.ProjectFailed, ExecutionEvent.Type.MojoSucceeded, ExecutionEvent.Type.MojoFailed);

    /**
     * Per thread, so projects built on different threads each see their own current project.
     */
    private final ThreadLocal<Deque<MavenProject>> projectStack = new ThreadLocal<>();
    private final ConcurrentMap<MavenProject, ConcurrentMap<Key<?>, Object>> projectScopes = new ConcurrentHashMap<>();

    @Override
    public <T> Provider<T> scope(Key<T> key, Provider<T> unscoped) {
        return () -> {
            ConcurrentMap<Key<?>, Object> scope = Optional.ofNullable(projectStack.get())
                    .map(Deque::peek)
                    .map(projectScopes::get)
                    .orElseThrow(() -> new OutOfScopeException("No MavenProject is executing on this thread."));
            // computeIfAbsent creates the instance at most once per key and project; the map
            // already holds the project and session under their own keys.
            return (T) scope.computeIfAbsent(key, insertKey -> unscoped.get());
        };
    }

    @Override
    public void init(Context context) {
        // Do nothing.
    }

    @Override
    public void onEvent(Object o) {
        if (o instanceof ExecutionEvent) {
            ExecutionEvent event = (ExecutionEvent) o;
            ExecutionEvent.Type type = event.getType();
            if (projectStartTypes.contains(type)) {
                pushProject(event.getProject(), event.getSession());
            } else if (projectEndTypes.contains(type)) {
                popProject();
            }
        }
    }

    private void pushProject(MavenProject project, MavenSession session) {
        Deque<MavenProject> projects = projectStack.get();
        if (projects == null) {
            projects = new ArrayDeque<>();
            projectStack.set(projects);
        }
        projects.push(project);
        projectScopes.computeIfAbsent(project, absentProject -> createScope(project, session));
    }

    private void popProject() {
        Deque<MavenProject> projects = projectStack.get();
        // An end event on a thread with no stack is ignored.
        if (projects == null) {
            return;
        }
        projects.pop();
        // Clearing the thread-local once the stack is empty lets the next push start with a new
        // deque.
        if (projects.isEmpty()) {
            projectStack.remove();
        }
    }

    private ConcurrentMap<Key<?>, Object> createScope(MavenProject project, MavenSession session) {
        // Seeded so MavenProject and MavenSession can be injected within this scope.
        ConcurrentMap<Key<?>, Object> scope = CacheBuilder.newBuilder().<Key<?>, Object>build().asMap();
        scope.put(Key.get(MavenProject.class), project);
        scope.put(Key.get(MavenSession.class), session);
        return scope;
    }

    @Override
    public void close() {
        // Do nothing.
    }

}
