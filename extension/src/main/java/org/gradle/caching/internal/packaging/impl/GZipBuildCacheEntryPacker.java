package org.gradle.caching.internal.packaging.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.gradle.caching.internal.CacheableEntity;
import org.gradle.caching.internal.origin.OriginMetadataFactory;
import org.gradle.caching.internal.packaging.BuildCacheEntryPacker;
import org.gradle.internal.snapshot.FileSystemSnapshot;

/**
 * Compresses what the delegate packs. The caller's streams are finished but left open.
 */
public class GZipBuildCacheEntryPacker implements BuildCacheEntryPacker {
    private final BuildCacheEntryPacker delegate;

    public GZipBuildCacheEntryPacker(BuildCacheEntryPacker delegate) {
        this.delegate = delegate;
    }

    @Override
    public PackResult pack(CacheableEntity entity, Map<String, ? extends FileSystemSnapshot> snapshots, OutputStream output, OriginMetadataFactory.OriginWriter writeOrigin) throws IOException {
        GZIPOutputStream gzip = new GZIPOutputStream(output);
        PackResult result = delegate.pack(entity, snapshots, gzip, writeOrigin);
        gzip.finish();
        return result;
    }

    @Override
    public UnpackResult unpack(CacheableEntity entity, InputStream input, OriginMetadataFactory.OriginReader readOrigin) throws IOException {
        return delegate.unpack(entity, new GZIPInputStream(input), readOrigin);
    }
}
