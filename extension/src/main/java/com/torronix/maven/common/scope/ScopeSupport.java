/*
 * Holds the provisioning logic shared by all three scopes. Each scoped provider fetches the
 * current scope's map at call time, then reuses or installs one memoized supplier per key, so
 * concurrent callers get the same instance. Circular proxies are handed out without being cached.
 */
package com.torronix.maven.common.scope;

import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.Scopes;
import com.torronix.maven.extension.internal.dep.com.google.common.base.Suppliers;

import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;

final class ScopeSupport {

    private ScopeSupport() {
    }

    static <T> Provider<T> scopeProvider(Supplier<? extends ConcurrentMap<Key<?>, Supplier<Object>>> currentScope,
                                         Key<T> key,
                                         Provider<T> unscoped) {
        // currentScope is called on every provision, so an inactive scope throws here and not when
        // the binding is set up.
        return () -> resolveScoped(currentScope.get(), key, unscoped);
    }

    @SuppressWarnings("unchecked")
    private static <T> T resolveScoped(ConcurrentMap<Key<?>, Supplier<Object>> scopeObjects,
                                       Key<T> key,
                                       Provider<T> unscoped) {
        Supplier<Object> scopedProvider = scopeObjects.get(key);

        if (scopedProvider == null) {
            Supplier<Object> freshProvider = Suppliers.memoize(unscoped::get);
            // When two threads race, putIfAbsent returns the winner's supplier and the loser uses
            // it. Because the supplier is memoized, the unscoped provider runs once per key.
            scopedProvider = scopeObjects.putIfAbsent(key, freshProvider);
            if (scopedProvider == null) {
                scopedProvider = freshProvider;
            }
        }

        Object result = scopedProvider.get();
        // Guice returns a circular proxy while a dependency cycle is still being built. Removing
        // the entry, only if it still holds this supplier, lets a later call create and cache the
        // real instance.
        if (Scopes.isCircularProxy(result)) {
            // No caching is allowed for circular proxies
            scopeObjects.remove(key, scopedProvider);
        }

        // The map is keyed by Key<T>, and the stored supplier came from that key's provider, so
        // the value is a T.
        return (T) result;
    }
}
