/*
 * Registers the cache listeners with the extension's injector; the progress, outcome and
 * statistics listeners each join the set bound to BuildOperationListener.
 */
package com.torronix.maven.cache.stats;

import com.torronix.maven.common.injection.ExtensionModule;

import org.shared.core.operations.BuildOperationListener;

public class CacheModule extends ExtensionModule {
    protected void configure() {
        addBinding(BuildOperationListener.class, GoalProgressListener.class);
        addBinding(BuildOperationListener.class, GoalOutcomeListener.class);
        // Also bound under its own type, so it can be injected directly and not only through the
        // listener set.
        bind(CacheStatisticsListener.class);
        addBinding(BuildOperationListener.class, CacheStatisticsListener.class);
    }
}
