/*
 * Guice scope keyed by the Maven project currently executing on the calling thread. Execution
 * events drive it: start events push the project onto a per-thread stack and create a per-project
 * instance map seeded with the project and session, and end events pop it. Providers returned by
 * scope() read the top of the calling thread's stack, so they only work between a start and an end
 * event on that same thread; otherwise they throw OutOfScopeException.
 */
package com.torronix.maven.common.scopes;

import com.google.inject.Key;
import com.google.inject.OutOfScopeException;
import com.google.inject.Provider;
import com.google.inject.Scope;
import com.google.inject.Singleton;
import com.torronix.develocity.agent.maven.internal.events.MavenEventListener;
import com.torronix.maven.extension.internal.dep.com.google.common.cache.CacheBuilder;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableSet;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.maven.execution.ExecutionEvent;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.project.MavenProject;

/**
 * A trivial implementation of a project-level scope, tracked per thread from Maven execution events.
 */
@Singleton
class ProjectScope implements Scope, MavenEventListener {

	/**
	 * Both project and mojo starts push, so a mojo running inside a project nests the same project
	 * twice. For example, ProjectStarted followed by MojoStarted leaves the stack as [p, p].
	 */
	private static final Set<ExecutionEvent.Type> projectStartEventTypes = ImmutableSet.of(ExecutionEvent.Type.ProjectStarted, ExecutionEvent.Type.MojoStarted);
	/**
	 * Each end type pops exactly once, balancing one start.
	 */
	private static final Set<ExecutionEvent.Type> projectEndEventTypes = ImmutableSet.of(ExecutionEvent.Type.ProjectSucceeded, ExecutionEvent.Type.ProjectFailed, ExecutionEvent.Type.MojoSucceeded, ExecutionEvent.Type.MojoFailed);

	/**
	 * Kept per thread so that threads building different projects each see their own current
	 * project.
	 */
	private final ThreadLocal<Deque<MavenProject>> projectStack = new ThreadLocal<>();
	/**
	 * Shared by all threads and keyed by project; each value holds the scoped instances for that
	 * project.
	 */
	private final ConcurrentMap<MavenProject, ConcurrentMap<Key<?>, Object>> projectScopes = new ConcurrentHashMap<>();

	@Override
	@SuppressWarnings("unchecked")
	public <T> Provider<T> scope(Key<T> key, final Provider<T> unscoped) {
		// A missing stack, an empty stack (peek gives null) or a missing map all end in the
		// exception. Otherwise the first instance created for a key is reused for that project.
		return () -> (T) Optional.ofNullable(projectStack.get())
				.map(Deque::peek)
				.map(projectScopes::get)
				.orElseThrow(() -> new OutOfScopeException("No MavenProject is executing on this thread."))
				.computeIfAbsent(key, k -> unscoped.get());
	}

	@Override
	public void onEvent(Object event) {
		if (event instanceof ExecutionEvent) {
			ExecutionEvent executionEvent = (ExecutionEvent) event;
			ExecutionEvent.Type type = executionEvent.getType();
			if (projectStartEventTypes.contains(type)) {
				enterProject(executionEvent.getProject(), executionEvent.getSession());
			} else if (projectEndEventTypes.contains(type)) {
				exitProject();
			}
		}
	}

	private void enterProject(MavenProject project, MavenSession session) {
		Deque<MavenProject> stack = projectStack.get();
		if (stack == null) {
			stack = new ArrayDeque<>();
			projectStack.set(stack);
		}
		stack.push(project);
		// An existing map is kept when the project is entered again, for example by MojoStarted,
		// so instances persist across that project's mojos.
		projectScopes.computeIfAbsent(project, p -> createProjectMap(p, session));
	}

	private void exitProject() {
		Deque<MavenProject> stack = projectStack.get();
		// An end event with no start on this thread is ignored.
		if (stack == null) {
			return;
		}
		MavenProject project = stack.pop();
		// The map is dropped once the project is no longer on this thread's stack, so instances
		// last until then. The next start creates a fresh map.
		if (!stack.contains(project)) {
			projectScopes.remove(project);
		}
		if (stack.isEmpty()) {
			// Removing the empty stack keeps the rule that any stack present is non-empty, so pop
			// above never meets an empty deque.
			projectStack.remove();
		}
	}

	private static ConcurrentMap<Key<?>, Object> createProjectMap(MavenProject project, MavenSession session) {
		// projectMap maps Key<?> -> Object, where a Key<T> means it maps to T (ie. no point casting Map to ConcurrentMap<Key<T>, T>)
		ConcurrentMap<Key<?>, Object> projectMap = CacheBuilder.newBuilder().<Key<?>, Object>build().asMap();
		// Seeding these keys makes MavenProject and MavenSession resolve to the event's values
		// without calling the unscoped provider.
		projectMap.put(Key.get(MavenProject.class), project);
		projectMap.put(Key.get(MavenSession.class), session);
		return projectMap;
	}

}
