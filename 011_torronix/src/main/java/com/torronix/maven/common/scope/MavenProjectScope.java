/*
 * Scopes objects to the Maven project that is running on the current thread. Each thread keeps a
 * stack of projects that start events push and end events pop. Provision reads the top of that
 * stack. The per-project object maps live in one concurrent map shared by all threads. A project's
 * map is created on first entry, preloaded with the project and session, and removed when that
 * project is no longer on the exiting thread's stack. Outside any project, provision throws
 * OutOfScopeException.
 */
package com.torronix.maven.common.scope;

import com.google.inject.Key;
import com.google.inject.OutOfScopeException;
import com.google.inject.Provider;
import com.google.inject.Scope;
import com.google.inject.Singleton;
import com.torronix.develocity.agent.maven.internal.lifecycle.MavenLifecycleListener;
import com.torronix.maven.extension.internal.dep.com.google.common.base.Suppliers;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableSet;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;

import org.apache.maven.execution.ExecutionEvent;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.project.MavenProject;

/**
 * Scoping mechanism that allows to scope objects to the current {@link MavenProject} being processed.
 *
 * Entry and exit of the scope are triggered by the execution events received as a {@link MavenLifecycleListener}.
 */
@Singleton
class MavenProjectScope implements Scope, MavenLifecycleListener {

    /**
     * Mojo events count as entries too. For example, ProjectStarted then MojoStarted gives the
     * stack [P, P]. MojoSucceeded pops it back to [P] and keeps P's map.
     */
    private static final Set<ExecutionEvent.Type> START_EVENTS = ImmutableSet.of(ExecutionEvent.Type.ProjectStarted, ExecutionEvent.Type.MojoStarted);
    private static final Set<ExecutionEvent.Type> END_EVENTS = ImmutableSet.of(ExecutionEvent.Type.ProjectSucceeded, ExecutionEvent.Type.ProjectFailed, ExecutionEvent.Type.MojoSucceeded, ExecutionEvent.Type.MojoFailed);

    /**
     * One thread can process multiple {@link MavenProject}. The scope allows to enter a {@link MavenProject} multiple times.
     */
    private final ThreadLocal<Deque<MavenProject>> threadProjects = new ThreadLocal<>();
    /**
     * Keyed by project and shared by all threads, so the same project reached on two threads uses
     * one object map.
     */
    private final ConcurrentMap<MavenProject, ConcurrentMap<Key<?>, Supplier<Object>>> projectScopes = new ConcurrentHashMap<>();

    @Override
    public <T> Provider<T> scope(Key<T> key, Provider<T> unscoped) {
        return ScopeSupport.scopeProvider(this::currentProjectScope, key, unscoped);
    }

    private ConcurrentMap<Key<?>, Supplier<Object>> currentProjectScope() {
        // With no stack for this thread, or an empty one, peek gives null and the Optional is
        // empty. The same happens when no map is stored for the top project. Each case throws.
        return Optional.ofNullable(threadProjects.get())
            .map(Deque::peek)
            .map(projectScopes::get)
            .orElseThrow(() -> new OutOfScopeException("No MavenProject is executing on this thread."));
    }

    @Override
    public void onEvent(Object event) {
        // Other event objects and other execution event types are ignored.
        if (event instanceof ExecutionEvent) {
            ExecutionEvent executionEvent = (ExecutionEvent) event;
            ExecutionEvent.Type type = executionEvent.getType();
            if (START_EVENTS.contains(type)) {
                enterProject(executionEvent.getProject(), executionEvent.getSession());
            } else if (END_EVENTS.contains(type)) {
                exitProject();
            }
        }
    }

    private void enterProject(MavenProject project, MavenSession session) {
        Deque<MavenProject> stack = threadProjects.get();
        // Each thread gets its own stack the first time it enters a project.
        if (stack == null) {
            stack = new ArrayDeque<>();
            threadProjects.set(stack);
        }
        stack.push(project);
        // reuse the existing scope when the project is entered again
        projectScopes.computeIfAbsent(project, p -> createProjectScope(project, session));
    }

    private void exitProject() {
        Deque<MavenProject> stack = threadProjects.get();
        // An end event on a thread that never entered a project does nothing.
        if (stack == null) {
            return;
        }
        // The top of the stack is popped whichever project the end event names.
        MavenProject exited = stack.pop();
        // The map is dropped only when no outer entry of the same project is still on this
        // thread's stack.
        if (!stack.contains(exited)) {
            projectScopes.remove(exited);
        }
        if (stack.isEmpty()) {
            // Removing the empty stack keeps pooled threads from holding on to it between
            // projects.
            threadProjects.remove();
        }
    }

    private static ConcurrentMap<Key<?>, Supplier<Object>> createProjectScope(MavenProject project, MavenSession session) {
        ConcurrentMap<Key<?>, Supplier<Object>> projectScope = new ConcurrentHashMap<>();
        // Preloading these keys means MavenProject and MavenSession resolve in this scope to these
        // exact instances rather than through the unscoped provider.
        projectScope.put(Key.get(MavenProject.class), Suppliers.ofInstance(project));
        projectScope.put(Key.get(MavenSession.class), Suppliers.ofInstance(session));
        return projectScope;
    }

}
