package org.gradle.caching.internal.command;

import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableList;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableSortedMap;
import com.torronix.maven.extension.internal.dep.org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.inject.Inject;

import org.gradle.caching.BuildCacheKey;
import org.gradle.caching.internal.CacheableEntity;
import org.gradle.caching.internal.controller.BuildCacheLoadCommand;
import org.gradle.caching.internal.controller.BuildCacheStoreCommand;
import org.gradle.caching.internal.origin.OriginMetadata;
import org.gradle.caching.internal.origin.OriginMetadataFactory;
import org.gradle.caching.internal.packaging.BuildCacheEntryPacker;
import org.gradle.internal.fingerprint.CurrentFileCollectionFingerprint;
import org.gradle.internal.fingerprint.impl.AbsolutePathFingerprintingStrategy;
import org.gradle.internal.fingerprint.impl.DefaultCurrentFileCollectionFingerprint;

/**
 * Load commands drop the local state, unpack the entry and fingerprint the restored trees by
 * absolute path; store commands pack the trees the output fingerprints hold.
 */
public class DefaultBuildCacheCommandFactory implements BuildCacheCommandFactory {
    private final BuildCacheEntryPacker packer;
    private final OriginMetadataFactory originMetadataFactory;

    @Inject
    public DefaultBuildCacheCommandFactory(BuildCacheEntryPacker packer, OriginMetadataFactory originMetadataFactory) {
        this.packer = packer;
        this.originMetadataFactory = originMetadataFactory;
    }

    @Override
    public BuildCacheLoadCommand<LoadMetadata> createLoad(BuildCacheKey cacheKey, CacheableEntity entity, Iterable<File> localState, BuildCacheLoadListener loadListener) {
        return new BuildCacheLoadCommand<LoadMetadata>() {
            @Override
            public BuildCacheKey getKey() {
                return cacheKey;
            }

            @Override
            public Result<LoadMetadata> load(InputStream input) throws IOException {
                loadListener.beforeLoad();
                BuildCacheEntryPacker.UnpackResult unpacked;
                try {
                    // Local state cannot be restored, so it must not outlive outputs it no longer matches.
                    for (File file : localState) {
                        FileUtils.deleteQuietly(file);
                    }
                    unpacked = packer.unpack(entity, input, originMetadataFactory.createReader());
                } catch (IOException | RuntimeException e) {
                    loadListener.handleError(e);
                    throw e;
                }
                ImmutableSortedMap.Builder<String, CurrentFileCollectionFingerprint> snapshots = ImmutableSortedMap.naturalOrder();
                unpacked.getSnapshots().forEach((name, snapshot) -> snapshots.put(name,
                    DefaultCurrentFileCollectionFingerprint.from(ImmutableList.of(snapshot), AbsolutePathFingerprintingStrategy.INSTANCE)));
                ImmutableSortedMap<String, CurrentFileCollectionFingerprint> resultingSnapshots = snapshots.build();
                OriginMetadata originMetadata = unpacked.getOriginMetadata();
                LoadMetadata metadata = new LoadMetadata() {
                    @Override
                    public OriginMetadata getOriginMetadata() {
                        return originMetadata;
                    }

                    @Override
                    public Map<String, CurrentFileCollectionFingerprint> getResultingSnapshots() {
                        return resultingSnapshots;
                    }
                };
                return new Result<LoadMetadata>() {
                    @Override
                    public long getArtifactEntryCount() {
                        return unpacked.getEntries();
                    }

                    @Override
                    public LoadMetadata getMetadata() {
                        return metadata;
                    }
                };
            }
        };
    }

    @Override
    public BuildCacheStoreCommand createStore(BuildCacheKey cacheKey, CacheableEntity entity, Map<String, CurrentFileCollectionFingerprint> fingerprints, long executionTime) {
        return new BuildCacheStoreCommand() {
            @Override
            public BuildCacheKey getKey() {
                return cacheKey;
            }

            @Override
            public Result store(OutputStream output) throws IOException {
                long entries = packer.pack(entity, fingerprints, output, originMetadataFactory.createWriter(entity, executionTime)).getEntries();
                return () -> entries;
            }
        };
    }
}
