/*
 * Runs build cache loads and stores for one Maven session. Each call turns its arguments into a
 * Gradle command through the command factory and hands that command to the controller, which does
 * the actual lookup or upload. The cacheability is only stored and returned, and closing the
 * session closes the controller.
 */
package com.torronix.maven.cache.build;

import java.io.File;
import java.util.Map;
import java.util.Set;

import com.torronix.maven.core.cache.cacheability.Cacheability;

import org.gradle.caching.BuildCacheKey;
import org.gradle.caching.internal.CacheableEntity;
import org.gradle.caching.internal.command.BuildCacheCommandFactory;
import org.gradle.caching.internal.command.BuildCacheLoadListener;
import org.gradle.caching.internal.controller.BuildCacheController;
import org.gradle.caching.internal.controller.BuildCacheLoadCommand;
import org.gradle.caching.internal.controller.BuildCacheStoreCommand;
import org.gradle.internal.fingerprint.CurrentFileCollectionFingerprint;

class DefaultBuildCacheSession implements BuildCacheSession {

    private final Cacheability cacheability;
    private final BuildCacheCommandFactory commands;
    private final BuildCacheController controller;
    private final BuildCacheLoadListener loadListener;

    DefaultBuildCacheSession(
        Cacheability cacheability,
        BuildCacheCommandFactory commands,
        BuildCacheController controller
    ) {
        this.cacheability = cacheability;
        this.commands = commands;
        this.controller = controller;
        // Loads use a listener that ignores every callback, so no preparation happens before a
        // load and load errors are not acted on at this level.
        this.loadListener = new NoOpLoadListener();
    }

    @Override
    public Cacheability getCacheability() {
        return cacheability;
    }

    @Override
    public BuildCacheCommandFactory.LoadMetadata load(BuildCacheKey key, CacheableEntity entity, Set<File> localState) {
        BuildCacheLoadCommand<BuildCacheCommandFactory.LoadMetadata> loadCommand = commands.createLoad(key, entity, localState, loadListener);
        // The metadata returned is whatever the controller's load produces for this command.
        return controller.load(loadCommand);
    }

    @Override
    public void store(
        BuildCacheKey cacheKey,
        CacheableEntity entity,
        Map<String, CurrentFileCollectionFingerprint> outputFingerprints,
        long executionTime
    ) {
        BuildCacheStoreCommand storeCommand = commands.createStore(cacheKey, entity, outputFingerprints, executionTime);

        controller.store(storeCommand);
    }

    @Override
    public void close() {
        // Called by the provider from afterSessionEnd.
        controller.close();
    }

    /**
     * Both callbacks have empty bodies.
     */
    private static final class NoOpLoadListener implements BuildCacheLoadListener {

        @Override
        public void beforeLoad() {
        }

        public void handleError(Throwable e) {
        }

    }
}
