/*
 * A Guice scope whose instance cache lasts from startBuild to endBuild. Each build gets a new
 * concurrent map, and providers look it up at provision time through ScopeSupport. Asking for a
 * scoped object outside a build throws OutOfScopeException.
 */
package com.torronix.maven.common.scope;

import com.google.inject.Key;
import com.google.inject.OutOfScopeException;
import com.google.inject.Provider;
import com.google.inject.Scope;
import com.google.inject.Singleton;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/**
 * Custom scope for objects which need to be reused across multiple modules within a build.
 */
@Singleton
public class BuildScope implements Scope {

    private final AtomicReference<ConcurrentMap<Key<?>, Supplier<Object>>> currentScope = new AtomicReference<>();

    public <T> Provider<T> scope(Key<T> key, Provider<T> unscoped) {
        // The map is fetched each time the provider is called, not when the binding is scoped, so
        // one provider serves every build.
        return ScopeSupport.scopeProvider(BuildScope.this::getCurrentMap, key, unscoped);
    }

    public void startBuild() throws Exception {
        ConcurrentMap<Key<?>, Supplier<Object>> objects = new ConcurrentHashMap<>();
        // Replaces any earlier map, so objects from a previous build are not reused.
        this.currentScope.set(objects);
    }

    public boolean isBuildRunning() {
        return currentScope.get() != null;
    }

    public void endBuild() {
        // Only the cache is dropped. Instances already handed out stay with their holders.
        currentScope.set(null);
    }

    private ConcurrentMap<Key<?>, Supplier<Object>> getCurrentMap() {
        ConcurrentMap<Key<?>, Supplier<Object>> scopeObjects = currentScope.get();
        if (scopeObjects == null) {
            throw new OutOfScopeException("No build is currently running.");
        }
        return scopeObjects;
    }
}
