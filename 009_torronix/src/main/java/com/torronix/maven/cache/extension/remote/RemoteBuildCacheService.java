/*
 * Adapts the Gradle `BuildCacheService` contract to `HttpBuildCacheClient`. Loads and stores are
 * keyed by the cache key's hash and sent with a fixed artifact content type. When a store returns
 * details, they are published as a progress event for the current build operation through the
 * listener. `close` closes the HTTP client.
 */
package com.torronix.maven.cache.extension.remote;

import com.torronix.enterprise.agent.http.cache.HttpBuildCacheClient;
import com.torronix.enterprise.agent.http.cache.StoreResult;
import com.torronix.enterprise.java.Preconditions;
import com.torronix.enterprise.java.time.Clock;
import com.torronix.maven.cache.extension.logging.CacheLog;

import java.io.IOException;
import java.io.OutputStream;

import org.gradle.caching.BuildCacheEntryReader;
import org.gradle.caching.BuildCacheEntryWriter;
import org.gradle.caching.BuildCacheException;
import org.gradle.caching.BuildCacheKey;
import org.gradle.caching.BuildCacheService;
import org.gradle.internal.operations.BuildOperationListener;
import org.gradle.internal.operations.CurrentBuildOperationRef;
import org.gradle.internal.operations.OperationProgressEvent;

final class RemoteBuildCacheService implements BuildCacheService {

    private static final int ARTIFACT_FORMAT_VERSION = 2;
    /**
     * Evaluates to "application/vnd.gradle.build-cache-artifact.v2"; changing the format version
     * changes the content type sent on every load and store.
     */
    private static final String CONTENT_TYPE = "application/vnd.gradle.build-cache-artifact.v" + ARTIFACT_FORMAT_VERSION;

    private final HttpBuildCacheClient client;
    private final BuildOperationListener buildOperationListener;
    private final Clock clock;

    RemoteBuildCacheService(HttpBuildCacheClient client,
                            BuildOperationListener buildOperationListener,
                            Clock clock) {
        this.client = client;
        this.buildOperationListener = buildOperationListener;
        this.clock = clock;
    }

    @Override
    public boolean load(BuildCacheKey buildCacheKey, BuildCacheEntryReader buildCacheEntryReader) throws BuildCacheException {
        CacheLog.debug(() -> String.format("Loading cache entry for key [%s] from remote", buildCacheKey.getHashCode()));
        // The client's boolean result is returned unchanged, and the response body is handed to
        // the entry reader through the `readFrom` callback.
        return client.load(buildCacheKey.getHashCode(), CONTENT_TYPE, buildCacheEntryReader::readFrom);
    }

    @Override
    public void store(BuildCacheKey buildCacheKey, final BuildCacheEntryWriter buildCacheEntryWriter) throws BuildCacheException {
        CacheLog.debug(() -> String.format("Storing cache entry for key [%s] in remote", buildCacheKey.getHashCode()));
        // The anonymous writer forwards size and content to the Gradle entry writer, so the client
        // can learn the length before streaming the body.
        StoreResult storeResult = client.store(buildCacheKey.getHashCode(), CONTENT_TYPE, new HttpBuildCacheClient.EntryWriter() {
            @Override
            public long getSize() {
                return buildCacheEntryWriter.getSize();
            }

            @Override
            public void writeTo(OutputStream stream) throws IOException {
                buildCacheEntryWriter.writeTo(stream);
            }
        });

        // Without details no event is sent. With details, the current build operation must have an
        // id, otherwise `checkNotNull` throws with the given message before any event is
        // published.
        if (storeResult.details != null) {
            buildOperationListener.progress(Preconditions.checkNotNull(CurrentBuildOperationRef.instance().getId(), () -> "operationIdentifier is null"), new OperationProgressEvent(clock.getCurrentTime(), storeResult.details));
        }
    }

    @Override
    public void close() throws IOException {
        client.close();
    }
}
