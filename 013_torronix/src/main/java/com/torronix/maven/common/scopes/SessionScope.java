package com.torronix.maven.common.scopes;

import com.google.inject.Key;
import com.google.inject.OutOfScopeException;
import com.google.inject.Provider;
import com.google.inject.Scope;
import com.google.inject.Singleton;
import com.torronix.develocity.agent.maven.internal.events.MavenEventListener;
import com.torronix.maven.extension.internal.dep.com.google.common.cache.CacheBuilder;

import java.util.Optional;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.maven.execution.MavenSession;

/**
 * A trivial implementation of a session-level scope, active between the start and the end of a Maven session.
 */
@Singleton
class SessionScope implements Scope, MavenEventListener {

	/**
	 * Null outside a session; scoped providers then throw OutOfScopeException.
	 */
	private final AtomicReference<ConcurrentMap<Key<?>, Object>> sessionMap = new AtomicReference<>();

	@Override
	@SuppressWarnings("unchecked")
	public <T> Provider<T> scope(Key<T> key, final Provider<T> unscoped) {
		return () -> (T) Optional.ofNullable(sessionMap.get())
				.orElseThrow(() -> new OutOfScopeException("No MavenSession is currently running."))
				.computeIfAbsent(key, k -> unscoped.get());
	}

	@Override
	public void sessionStarted(MavenSession session) {
		// sessionMap maps Key<?> -> Object, where a Key<T> means it maps to T (ie. no point casting Map to ConcurrentMap<Key<T>, T>)
		ConcurrentMap<Key<?>, Object> map = CacheBuilder.newBuilder().<Key<?>, Object>build().asMap();
		// Seeded so that injecting MavenSession in this scope returns the started session without
		// calling the unscoped provider.
		map.put(Key.get(MavenSession.class), session);
		sessionMap.set(map);
	}

	@Override
	public void sessionEnded(MavenSession session) {
		// The argument is not checked; any end clears the map and discards all session instances.
		sessionMap.set(null);
	}

}
