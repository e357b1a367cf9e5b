package com.torronix.maven.common.scopes;

import com.google.inject.Key;
import com.google.inject.OutOfScopeException;
import com.google.inject.Provider;
import com.google.inject.Scope;
import com.google.inject.Singleton;
import com.torronix.maven.extension.internal.dep.com.google.common.cache.CacheBuilder;

import java.util.Optional;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A trivial implementation of a build-level scope.
 */
@Singleton
public class BuildScope implements Scope {

	/**
	 * Null while no build runs; scoped providers then throw OutOfScopeException.
	 */
	private final AtomicReference<ConcurrentMap<Key<?>, Object>> buildScopeMap = new AtomicReference<>();

	@Override
	@SuppressWarnings("unchecked")
	public <T> Provider<T> scope(Key<T> key, final Provider<T> unscoped) {
		// Each key gets one instance per build, created on first use by the unscoped provider.
		return () -> (T) Optional.ofNullable(buildScopeMap.get())
				.orElseThrow(() -> new OutOfScopeException("No build is currently running."))
				.computeIfAbsent(key, k -> unscoped.get());
	}

	public void startBuild() throws Exception {
		// buildScopeMap maps Key<?> -> Object, where a Key<T> means it maps to T (ie. no point casting Map to ConcurrentMap<Key<T>, T>)
		ConcurrentMap<Key<?>, Object> map = CacheBuilder.newBuilder().<Key<?>, Object>build().asMap();
		// Calling this again replaces the map and discards every instance from the earlier build.
		buildScopeMap.set(map);
	}

	public boolean isBuildRunning() {
		return buildScopeMap.get() != null;
	}

	public void endBuild() {
		buildScopeMap.set(null);
	}
}
