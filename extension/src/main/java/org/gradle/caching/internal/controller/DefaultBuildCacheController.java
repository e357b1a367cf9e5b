package org.gradle.caching.internal.controller;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.gradle.caching.BuildCacheKey;
import org.gradle.caching.internal.controller.service.BuildCacheServiceHandle;
import org.gradle.caching.internal.controller.service.BuildCacheServiceHandleFactory;
import org.gradle.caching.internal.controller.service.BuildCacheServiceRole;
import org.gradle.caching.internal.controller.service.BuildCacheServicesConfiguration;
import org.gradle.caching.internal.controller.service.LoadTarget;
import org.gradle.caching.internal.controller.service.LocalBuildCacheServiceHandle;
import org.gradle.caching.internal.controller.service.StoreTarget;
import org.gradle.caching.internal.packaging.UnrecoverableUnpackingException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads from the local cache first, then from the remote one; an entry found remotely is copied
 * into the local cache. A store packs the entry once into a temporary file and hands it to both.
 * Temporary files live beside the local entries, or in the given directory without a local cache.
 */
public class DefaultBuildCacheController implements BuildCacheController {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultBuildCacheController.class);

    private final LocalBuildCacheServiceHandle local;
    private final BuildCacheServiceHandle remote;
    private final File tmpDir;
    private final boolean emitDebugLogging;

    public DefaultBuildCacheController(BuildCacheServicesConfiguration config, BuildCacheServiceHandleFactory handleFactory, File tmpDir, boolean logStackTraces, boolean emitDebugLogging) {
        this.local = config.getLocal() == null ? null : handleFactory.toHandle(config.getLocal(), config.isLocalPush());
        this.remote = handleFactory.toHandle(config.getRemote(), config.isRemotePush(), BuildCacheServiceRole.REMOTE, logStackTraces);
        this.tmpDir = tmpDir;
        this.emitDebugLogging = emitDebugLogging;
    }

    @Override
    public <T> T load(BuildCacheLoadCommand<T> command) {
        BuildCacheKey key = command.getKey();
        AtomicReference<T> result = new AtomicReference<>();
        if (local != null) {
            local.load(key, file -> result.set(unpack(command, file)));
            if (result.get() != null) {
                log("Loaded entry {} from local build cache", key);
                return result.get();
            }
        }
        if (remote.canLoad()) {
            withTempFile(key, file -> {
                LoadTarget target = new LoadTarget(file);
                remote.load(key, target);
                if (target.isLoaded()) {
                    result.set(unpack(command, file));
                    log("Loaded entry {} from remote build cache", key);
                    if (local != null && local.canStore()) {
                        local.store(key, file);
                    }
                }
            });
        }
        return result.get();
    }

    /**
     * A failure here may have left the outputs half restored, so it is not treated as a miss.
     */
    private static <T> T unpack(BuildCacheLoadCommand<T> command, File file) {
        try (InputStream input = new FileInputStream(file)) {
            return command.load(input).getMetadata();
        } catch (Exception e) {
            throw new UnrecoverableUnpackingException(String.format("Failed to unpack trees for entry %s", command.getKey().getDisplayName()), e);
        }
    }

    @Override
    public void store(BuildCacheStoreCommand command) {
        boolean localStore = local != null && local.canStore();
        if (!localStore && !remote.canStore()) {
            return;
        }
        BuildCacheKey key = command.getKey();
        withTempFile(key, file -> {
            try (OutputStream output = new FileOutputStream(file)) {
                command.store(output);
            } catch (IOException e) {
                throw new UncheckedIOException(String.format("Failed to pack entry %s", key.getDisplayName()), e);
            }
            if (remote.canStore()) {
                remote.store(key, new StoreTarget(file));
                log("Stored entry {} in remote build cache", key);
            }
            if (localStore) {
                local.store(key, file);
                log("Stored entry {} in local build cache", key);
            }
        });
    }

    private void withTempFile(BuildCacheKey key, Consumer<File> action) {
        if (local != null) {
            local.getService().withTempFile(key, action::accept);
            return;
        }
        File file = null;
        try {
            Files.createDirectories(tmpDir.toPath());
            file = File.createTempFile(key.getHashCode(), ".part", tmpDir);
            action.accept(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            if (file != null) {
                file.delete();
            }
        }
    }

    private void log(String message, BuildCacheKey key) {
        if (emitDebugLogging) {
            LOGGER.info(message, key.getDisplayName());
        } else {
            LOGGER.debug(message, key.getDisplayName());
        }
    }

    @Override
    public void close() {
        if (local != null) {
            local.close();
        }
        remote.close();
    }
}
