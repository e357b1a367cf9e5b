/*
 * Implements BuildCache by turning each load or store request into a command from the injected
 * command factory and running it through the controller, which decides which services to consult.
 * The cacheability value is only carried and returned, and closing this cache closes the
 * controller.
 */
package com.torronix.maven.cache2;

import com.torronix.maven.cache.core.goal.Cacheability;

import java.util.Map;

import org.shared.caching.BuildCacheKey;
import org.shared.caching.internal.CacheableEntity;
import org.shared.caching.internal.commands.BuildCacheCommandFactory;
import org.shared.caching.internal.controller.BuildCacheController;
import org.shared.caching.internal.controller.LoadCommand;
import org.shared.caching.internal.controller.StoreCommand;
import org.shared.util.fingerprint.FileCollectionFingerprint;

class DefaultBuildCache implements BuildCache {

    private final Cacheability cacheability;
    private final BuildCacheCommandFactory commands;
    private final BuildCacheController controller;

    DefaultBuildCache(Cacheability cacheability, BuildCacheCommandFactory commands, BuildCacheController controller) {
        this.cacheability = cacheability;
        this.commands = commands;
        this.controller = controller;
    }

    @Override
    public Cacheability getCacheability() {
        return cacheability;
    }

    @Override
    public BuildCacheCommandFactory.LoadMetadata load(BuildCacheKey key, CacheableEntity entity) {
        LoadCommand<BuildCacheCommandFactory.LoadMetadata> loadCommand = commands.createLoad(key, entity);
        // The controller decides hit or miss and which services are tried; its result is returned
        // unchanged.
        return controller.load(loadCommand);
    }

    @Override
    public void store(BuildCacheKey cacheKey, CacheableEntity entity, Map<String, FileCollectionFingerprint> outputFingerprints, long executionTime) {
        // The fingerprints and execution time are only forwarded to the command factory; the
        // controller sees just the finished command.
        StoreCommand storeCommand = commands.createStore(cacheKey, entity, outputFingerprints, executionTime);
        controller.store(storeCommand);
    }

    @Override
    public void close() {
        controller.close();
    }
}
