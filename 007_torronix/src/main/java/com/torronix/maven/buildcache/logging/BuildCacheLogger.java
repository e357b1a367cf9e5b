/*
 * Turns build cache events into log lines: the cache configuration, each cache lookup and store,
 * and non-cacheable reasons at debug level, plus local cache cleanup progress at info level. The
 * listener base class delivers plain events through handleEvent and goal descriptor lifecycles
 * through onDescriptorStart and onDescriptorComplete. Each of these dispatches by instanceof to a
 * private method that formats one message. No mutable state is kept beyond the shared static
 * logger, so callbacks need no particular order, except that a cleanup start message precedes its
 * result by the descriptor lifecycle.
 */
package com.torronix.maven.buildcache.logging;

import com.torronix.maven.buildcache.goal.listener.BuildEventListener;
import com.torronix.maven.common.operation.goal.events.BuildCacheConfiguredEvent;
import com.torronix.maven.common.operation.goal.events.CacheLookupDescriptor;
import com.torronix.maven.common.operation.goal.events.CacheLookupResult;
import com.torronix.maven.common.operation.goal.events.CacheStoreDescriptor;
import com.torronix.maven.common.operation.goal.events.CacheStoreResult;
import com.torronix.maven.common.operation.goal.events.CleanupDescriptor;
import com.torronix.maven.common.operation.goal.events.CleanupResult;
import com.torronix.maven.common.operation.goal.events.CleanupSkippedEvent;
import com.torronix.maven.common.operation.goal.events.GoalDescriptor;
import com.torronix.maven.common.operation.goal.events.NonCacheableResult;
import com.torronix.maven.common.logging.ExtensionLogger;
import com.torronix.maven.common.logging.MavenLoggerProvider;
import com.torronix.maven.extension.internal.dep.com.google.common.base.CaseFormat;
import com.torronix.maven.extension.internal.dep.org.apache.commons.io.FileUtils;
import com.torronix.scan.plugin.internal.meta.CurrentBuildAgentVersion;

import java.time.Duration;

class BuildCacheLogger extends BuildEventListener {

    /**
     * All messages in this class go to this one logger category, so its debug and info thresholds
     * decide which of them appear.
     */
    private static final ExtensionLogger LOGGER = MavenLoggerProvider.getLogger("gradle.goal.cache");

    @Override
    protected void handleEvent(Object event) {
        // Event types other than these two are ignored.
        if (event instanceof BuildCacheConfiguredEvent) {
            logConfiguration((BuildCacheConfiguredEvent) event);
        } else if (event instanceof CleanupSkippedEvent) {
            logCleanupSkipped((CleanupSkippedEvent) event);
        }
    }

    private void logConfiguration(BuildCacheConfiguredEvent event) {
        // Returning early skips building the multi-line text, and suppresses the version line too,
        // whenever debug output is off.
        if (!LOGGER.isDebugEnabled()) {
            return;
        }

        LOGGER.debug("Gradle Enterprise Maven Extension: {}", CurrentBuildAgentVersion.get());

        StringBuilder configuration = new StringBuilder();
        String disabledReason = event.getDisabledReason();
        // A null disabled reason means the cache is in use; a non-null reason produces a single
        // line and leaves out the local and remote sections entirely.
        if (disabledReason == null) {
            configuration.append("Using the build cache with the following configuration:\n");

            BuildCacheConfiguredEvent.LocalCacheConfiguration localCache = event.getLocalCache();
            configuration.append("  Local build cache: ");
            if (localCache.isEnabled()) {
                configuration.append("enabled\n");
                configuration.append("      directory: ").append(localCache.getDirectory()).append('\n');
                configuration.append("      cleanup: ");
                BuildCacheConfiguredEvent.CleanupConfiguration cleanup = localCache.getCleanup();
                if (cleanup.isEnabled()) {
                    configuration.append("enabled\n");
                    configuration.append("          retention: ").append(DurationFormatter.format(cleanup.getRetention())).append('\n');
                    configuration.append("          interval: ").append(DurationFormatter.format(cleanup.getInterval())).append('\n');
                } else {
                    configuration.append("disabled\n");
                }
            } else {
                // A disabled local cache prints its own reason on an indented next line instead of
                // the directory and cleanup details.
                configuration.append("disabled:\n      ").append(localCache.getDisabledReason()).append('\n');
            }

            BuildCacheConfiguredEvent.RemoteCacheConfiguration remoteCache = event.getRemoteCache();
            configuration.append("  Remote build cache: ");
            if (remoteCache.isEnabled()) {
                configuration.append("enabled\n");
                configuration.append("      url: ").append(remoteCache.getUrl()).append('\n');
                // Only the presence of credentials is written, as true or false; the credentials
                // themselves never enter the text.
                configuration.append("      authenticated: ").append(remoteCache.getCredentials() != null).append('\n');
                configuration.append("      storeEnabled: ").append(remoteCache.isStoreEnabled()).append('\n');
                configuration.append("      allowUntrustedServer: ").append(remoteCache.isAllowUntrustedServer()).append('\n');
            } else {
                configuration.append("disabled:\n      ").append(remoteCache.getDisabledReason()).append('\n');
            }
        } else {
            configuration.append("Not using the build cache: ").append(disabledReason).append('\n');
        }

        // The whole block goes out in one debug call so its lines stay together in the log.
        LOGGER.debug(configuration.toString());
    }

    @Override
    protected void onDescriptorStart(GoalDescriptor<?> descriptor) {
        // Only cleanup descriptors produce a start message; every other descriptor start is
        // ignored here.
        if (descriptor instanceof CleanupDescriptor) {
            logCleanupStart();
        }
    }

    @Override
    protected void onDescriptorComplete(GoalDescriptor<?> descriptor, Object result, Throwable failure, Duration elapsedTime) {
        // Dispatch is by result type, and each cast of the descriptor assumes lookup results
        // arrive with lookup descriptors and store results with store descriptors; failure is not
        // used, and elapsed time only for cleanup.
        if (result instanceof NonCacheableResult) {
            logNonCacheableReason((NonCacheableResult) result);
        } else if (result instanceof CacheLookupResult) {
            logCacheLookup((CacheLookupDescriptor) descriptor, (CacheLookupResult) result);
        } else if (result instanceof CacheStoreResult) {
            logCacheStore((CacheStoreDescriptor) descriptor, (CacheStoreResult) result);
        } else if (result instanceof CleanupResult) {
            logCleanupResult((CleanupResult) result, elapsedTime);
        }
    }

    private void logCacheLookup(CacheLookupDescriptor descriptor, CacheLookupResult result) {
        if (LOGGER.isDebugEnabled()) {
            // Converts the enum constant name for display, so a constant named LOCAL becomes Local
            // and a hit of 2048 bytes logs "Local cache hit (2 KB)", since byteCountToDisplaySize
            // rounds down to whole units.
            String cacheType = CaseFormat.UPPER_UNDERSCORE.converterTo(CaseFormat.UPPER_CAMEL).convert(descriptor.getCacheType().name());
            LOGGER.debug(cacheType + " cache " + (result.isHit() ? "hit (" + FileUtils.byteCountToDisplaySize(result.getSizeBytes()) + ")" : "miss"));
        }
    }

    private void logCacheStore(CacheStoreDescriptor descriptor, CacheStoreResult result) {
        if (LOGGER.isDebugEnabled()) {
            // Lower camel case is used here because the type name sits mid-sentence, so LOCAL
            // becomes local in "Stored outputs in the local build cache".
            String cacheType = CaseFormat.UPPER_UNDERSCORE.converterTo(CaseFormat.LOWER_CAMEL).convert(descriptor.getCacheType().name());
            if (result.isSuccess()) {
                LOGGER.debug("Stored outputs in the " + cacheType + " build cache");
            } else {
                LOGGER.debug("Failed to store outputs in the " + cacheType + " build cache");
            }
        }
    }

    private void logNonCacheableReason(NonCacheableResult result) {
        String nonCacheableReason = result.getReason();
        // A result without a reason logs nothing.
        if (nonCacheableReason != null) {
            LOGGER.debug(nonCacheableReason);
        }
    }

    private void logCleanupStart() {
        LOGGER.info("Cleaning up the local build cache...");
    }

    private void logCleanupResult(CleanupResult result, Duration elapsedTime) {
        String formattedDuration = DurationFormatter.format(elapsedTime.toMillis());
        // Only a count of exactly 1 is singular; a count of 0 reads "Deleted 0 unused files".
        String noun = result.getCount() == 1 ? "file" : "files";
        LOGGER.info("Deleted {} unused {} from the local build cache in {}", result.getCount(), noun, formattedDuration);
        // A separator line closes the cleanup summary in the info output.
        LOGGER.info("------------------------------------------------------------------------");
    }

    private void logCleanupSkipped(CleanupSkippedEvent event) {
        // The next cleanup time is passed as a placeholder argument, so it is rendered by the
        // logger only when debug output is enabled.
        LOGGER.debug("Skipping local build cache cleanup because the cleanup interval has not yet passed. The next cleanup is due {}.", event.getNextCleanupTime());
    }

}
