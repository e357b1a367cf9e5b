/*
 * Guice scope that gives each Maven project its own instances, driven by the execution events this
 * class receives as an event spy. onEvent pushes the event's project onto a per-thread stack when
 * a project or mojo starts, and pops it when one finishes. The provider returned by scope reads
 * the instance map of the project on top of the calling thread's stack. Scoped objects can
 * therefore only be obtained on a thread that is inside a project or mojo execution; elsewhere
 * OutOfScopeException is thrown.
 */
package com.torronix.maven.common.scope;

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

class MavenProjectScope implements Scope, EventSpy {

    /**
     * Mojo events push the project again. ProjectStarted(A) gives [A], MojoStarted gives [A, A],
     * MojoSucceeded gives [A], and ProjectSucceeded empties the stack.
     */
    private static final Set<ExecutionEvent.Type> STARTED_EVENTS = ImmutableSet.of(
        ExecutionEvent.Type.ProjectStarted, ExecutionEvent.Type.MojoStarted
    );

    private static final Set<ExecutionEvent.Type> FINISHED_EVENTS = ImmutableSet.of(
        ExecutionEvent.Type.ProjectSucceeded, ExecutionEvent.Type.ProjectFailed, ExecutionEvent.Type.MojoSucceeded, ExecutionEvent.Type.MojoFailed
    );

    private final ThreadLocal<Deque<MavenProject>> projectStack = new ThreadLocal<>();
    /**
     * One instance map per project, shared by every thread that runs that project.
     */
    private final ConcurrentMap<MavenProject, ConcurrentMap<Key<?>, Object>> scopes = new ConcurrentHashMap<>();

    @Override
    public <T> Provider<T> scope(final Key<T> key, final Provider<T> unscoped) {
        return () -> {
            @SuppressWarnings("unchecked")
            final ConcurrentMap<Key<?>, Object> scope = Optional.ofNullable(projectStack.get())
                .map(Deque::peek)
                .map(scopes::get)
                .orElseThrow(() -> new OutOfScopeException("No MavenProject is executing on this thread."));
            // The first request for a key in this project's map stores the unscoped provider's
            // result. Later requests for that project get the stored object.
            return (T) scope.computeIfAbsent(key, k -> unscoped.get());
        };
    }

    @Override
    public void init(Context context) {
    }

    @SuppressWarnings("Since15")
    @Override
    public void onEvent(Object event) {
        if (event instanceof ExecutionEvent) {
            final ExecutionEvent executionEvent = (ExecutionEvent) event;
            final ExecutionEvent.Type type = executionEvent.getType();
            if (STARTED_EVENTS.contains(type)) {
                pushProject(executionEvent.getProject(), executionEvent.getSession());
            } else if (FINISHED_EVENTS.contains(type)) {
                popProject();
            }
        }
    }

    private void pushProject(MavenProject mavenProject, MavenSession mavenSession) {
        Deque<MavenProject> projectsOnThread = projectStack.get();
        if (projectsOnThread == null) {
            projectsOnThread = new ArrayDeque<>();
            projectStack.set(projectsOnThread);
        }
        projectsOnThread.push(mavenProject);
        // The map is created on the first start event seen for a project, so it holds the session
        // from that event.
        scopes.computeIfAbsent(mavenProject, it -> createScope(mavenProject, mavenSession));
    }

    private void popProject() {
        Deque<MavenProject> projectsOnThread = projectStack.get();
        if (projectsOnThread == null) {
            // nothing was started on this thread
            return;
        }
        projectsOnThread.pop();
        // The ThreadLocal is dropped once the stack is empty. A stray finish event then hits the
        // null check above instead of popping an empty deque, which would throw.
        if (projectsOnThread.isEmpty()) {
            projectStack.remove();
        }
    }

    private ConcurrentMap<Key<?>, Object> createScope(MavenProject mavenProject, MavenSession mavenSession) {
        // Seeding the project and session under their own keys lets objects in this scope inject
        // the currently executing project and session.
        final ConcurrentMap<Key<?>, Object> scope = CacheBuilder.newBuilder().build().asMap();
        scope.put(Key.get(MavenProject.class), mavenProject);
        scope.put(Key.get(MavenSession.class), mavenSession);
        return scope;
    }

    @Override
    public void close() {
    }

}
