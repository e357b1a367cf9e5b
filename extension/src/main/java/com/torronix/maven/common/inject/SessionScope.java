/*
 * Guice scope holding one instance per key for the running Maven session. As a lifecycle
 * participant it creates a new map seeded with the session once the session starts, and drops it
 * once the session ends. Scoped providers read that map and throw OutOfScopeException outside that
 * window. Unlike the project scope, one map is shared by all threads.
 */
package com.torronix.maven.common.inject;

import com.google.inject.Key;
import com.google.inject.OutOfScopeException;
import com.google.inject.Provider;
import com.google.inject.Scope;
import com.torronix.maven.extension.internal.dep.com.google.common.cache.CacheBuilder;

import java.util.Optional;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.maven.AbstractMavenLifecycleParticipant;
import org.apache.maven.execution.MavenSession;

class SessionScope extends AbstractMavenLifecycleParticipant implements Scope {

    private AtomicReference<ConcurrentMap<Key<?>, Object>> currentScope = new AtomicReference<>();

    @Override
    public <T> Provider<T> scope(Key<T> key, Provider<T> unscoped) {
        return () -> {
            ConcurrentMap<Key<?>, Object> scope = Optional.ofNullable(currentScope.get())
                    .orElseThrow(() -> new OutOfScopeException("No MavenSession is currently running."));
            return (T) scope.computeIfAbsent(key, insertKey -> unscoped.get());
        };
    }

    @Override
    public void afterSessionStart(MavenSession session) {
        ConcurrentMap<Key<?>, Object> scope = CacheBuilder.newBuilder().<Key<?>, Object>build().asMap();
        scope.put(Key.get(MavenSession.class), session);
        currentScope.set(scope);
    }

    @Override
    public void afterSessionEnd(MavenSession session) {
        // Dropping the map discards every session-scoped instance, so a later session gets new
        // ones.
        currentScope.set(null);
    }

}
