/*
 * Ties a Guice scope to the session callbacks of the Maven lifecycle. onSessionStarted installs a
 * new concurrent map that already holds the session, and onSessionEnded clears it. Providers look
 * up the current map at provision time through ScopeSupport. Unlike the project scope, one map
 * serves all threads. Asking for a scoped object with no session active throws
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

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.apache.maven.execution.MavenSession;

/**
 * Scoping mechanism that allows to scope objects to the current {@link MavenSession} being processed.
 * This scope is similar to {@link BuildScope}, but has shorter span.
 */
@Singleton
class MavenSessionScope implements Scope, MavenLifecycleListener {

    private final AtomicReference<ConcurrentMap<Key<?>, Supplier<Object>>> currentScope = new AtomicReference<>();

    @Override
    public <T> Provider<T> scope(Key<T> key, Provider<T> unscoped) {
        return ScopeSupport.scopeProvider(this::getCurrentMap, key, unscoped);
    }

    @Override
    public void onSessionStarted(MavenSession mavenSession) {
        ConcurrentMap<Key<?>, Supplier<Object>> objects = new ConcurrentHashMap<>();
        // Preloaded so MavenSession resolves in this scope to the session that started it.
        objects.put(Key.get(MavenSession.class), Suppliers.ofInstance(mavenSession));
        // Replaces any earlier map, so a new session starts with no objects from the previous one.
        this.currentScope.set(objects);
    }

    @Override
    public void onSessionEnded(MavenSession mavenSession) {
        // Clears the current map, so provision throws until the next session starts.
        currentScope.set(null);
    }

    private ConcurrentMap<Key<?>, Supplier<Object>> getCurrentMap() {
        ConcurrentMap<Key<?>, Supplier<Object>> scopeObjects = currentScope.get();
        if (scopeObjects == null) {
            throw new OutOfScopeException("No MavenSession is currently running.");
        }
        return scopeObjects;
    }
}
