package com.torronix.maven.cache.build;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torronix.maven.cache.extension.wiring.DefaultFilePermissionAccess;
import com.torronix.maven.cache.extension.wiring.DefaultTarPackerFileSystemSupport;
import com.torronix.maven.caching.disabled.CacheKey;
import com.torronix.maven.caching.disabled.CacheabilityResult;
import com.torronix.maven.core.cache.cacheability.Cacheability;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableList;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableMap;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableSortedMap;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableSortedSet;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.Interners;
import com.torronix.maven.extension.internal.dep.org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.gradle.caching.BuildCacheException;
import org.gradle.caching.BuildCacheService;
import org.gradle.caching.internal.CacheableEntity;
import org.gradle.caching.internal.command.BuildCacheCommandFactory;
import org.gradle.caching.internal.command.DefaultBuildCacheCommandFactory;
import org.gradle.caching.internal.controller.BuildCacheController;
import org.gradle.caching.internal.controller.DefaultBuildCacheController;
import org.gradle.caching.internal.controller.service.BaseBuildCacheServiceHandle;
import org.gradle.caching.internal.controller.service.BuildCacheServiceHandle;
import org.gradle.caching.internal.controller.service.BuildCacheServiceHandleFactory;
import org.gradle.caching.internal.controller.service.BuildCacheServiceRole;
import org.gradle.caching.internal.controller.service.BuildCacheServicesConfiguration;
import org.gradle.caching.internal.controller.service.DefaultLocalBuildCacheServiceHandle;
import org.gradle.caching.internal.controller.service.LocalBuildCacheServiceHandle;
import org.gradle.caching.internal.controller.service.NullBuildCacheServiceHandle;
import org.gradle.caching.internal.origin.OriginMetadataFactory;
import org.gradle.caching.internal.packaging.UnrecoverableUnpackingException;
import org.gradle.caching.internal.packaging.impl.GZipBuildCacheEntryPacker;
import org.gradle.caching.internal.packaging.impl.TarBuildCacheEntryPacker;
import org.gradle.caching.local.internal.DirectoryBuildCacheService;
import org.gradle.caching.local.internal.LocalBuildCacheService;
import org.gradle.internal.file.TreeType;
import org.gradle.internal.fingerprint.CurrentFileCollectionFingerprint;
import org.gradle.internal.fingerprint.impl.AbsolutePathFingerprintingStrategy;
import org.gradle.internal.fingerprint.impl.DefaultCurrentFileCollectionFingerprint;
import org.gradle.internal.fingerprint.impl.RelativePathFingerprintingStrategy;
import org.gradle.internal.hash.DefaultStreamHasher;
import org.gradle.internal.hash.HashCode;
import org.gradle.internal.hash.Hasher;
import org.gradle.internal.hash.Hashing;
import org.gradle.internal.remote.internal.inet.InetAddressFactory;
import org.gradle.internal.snapshot.FileSystemSnapshot;
import org.gradle.internal.snapshot.impl.DirectorySnapshotter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DefaultBuildCacheSessionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final DefaultStreamHasher streamHasher = new DefaultStreamHasher();

    @Test
    public void storedEntryIsLoadedByItsKeyAndRestoresTheTree() throws IOException {
        File classes = tmp.newFolder("project", "target", "classes");
        String longDir = "a-directory-name-long-enough-that-the-entry-name-passes-the-hundred-bytes-of-a-tar-header";
        write(new File(classes, "App.class"), "app");
        write(new File(classes, longDir + "/nested/Deep.class"), "deep");
        assertTrue(new File(classes, "empty").mkdir());
        FileSystemSnapshot before = snapshot(classes);
        File cacheDir = tmp.newFolder("cache");
        CacheableEntity entity = entity(classes);

        DefaultBuildCacheSession session = session(new DirectoryBuildCacheService(cacheDir), null);
        session.store(key("one"), entity, ImmutableMap.of("classes", outputFingerprint(before)), 1234);
        FileUtils.deleteDirectory(classes);

        BuildCacheCommandFactory.LoadMetadata metadata = session.load(key("one"), entity, Collections.emptySet());

        assertEquals("invocation-1", metadata.getOriginMetadata().getBuildInvocationId());
        assertEquals(1234, metadata.getOriginMetadata().getExecutionTime());
        assertEquals(relativeHash(before), relativeHash(snapshot(classes)));
        assertEquals(relativeHash(before), relativeHash(metadata.getResultingSnapshots().get("classes")));
        assertArrayEquals("deep".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(classes, longDir + "/nested/Deep.class").toPath()));
        assertTrue(new File(classes, "empty").isDirectory());
        assertNull(session.load(key("two"), entity, Collections.emptySet()));
    }

    @Test
    public void aLinkBackToAnEnclosingDirectoryIsLeftOutOfTheSnapshot() throws IOException {
        File classes = tmp.newFolder("classes");
        write(new File(classes, "sub/App.class"), "app");
        Path link = Files.createSymbolicLink(new File(classes, "sub/up").toPath(), classes.toPath());

        HashCode withLink = relativeHash(snapshot(classes));
        Files.delete(link);

        assertEquals(relativeHash(snapshot(classes)), withLink);
    }

    @Test
    public void corruptEntryFailsTheLoadInsteadOfMissing() throws IOException {
        File cacheDir = tmp.newFolder("cache");
        write(new File(cacheDir, key("one").getHashCode()), "not a gzip stream");
        DefaultBuildCacheSession session = session(new DirectoryBuildCacheService(cacheDir), null);
        try {
            session.load(key("one"), entity(new File(tmp.getRoot(), "classes")), Collections.emptySet());
            fail();
        } catch (UnrecoverableUnpackingException expected) {
        }
    }

    @Test
    public void failingRemoteCacheIsDisabledAndTheLoadMisses() throws IOException {
        AtomicInteger calls = new AtomicInteger();
        BuildCacheService remote = new BuildCacheService() {
            @Override
            public boolean load(org.gradle.caching.BuildCacheKey key, org.gradle.caching.BuildCacheEntryReader reader) {
                calls.incrementAndGet();
                throw new BuildCacheException("connection refused");
            }

            @Override
            public void store(org.gradle.caching.BuildCacheKey key, org.gradle.caching.BuildCacheEntryWriter writer) {
            }

            @Override
            public void close() {
            }
        };
        DefaultBuildCacheSession session = session(null, remote);
        CacheableEntity entity = entity(new File(tmp.getRoot(), "classes"));

        assertNull(session.load(key("one"), entity, Collections.emptySet()));
        assertNull(session.load(key("two"), entity, Collections.emptySet()));
        assertEquals(1, calls.get());
    }

    private DefaultBuildCacheSession session(LocalBuildCacheService local, BuildCacheService remote) throws IOException {
        TarBuildCacheEntryPacker tar = new TarBuildCacheEntryPacker(new DefaultTarPackerFileSystemSupport(), new DefaultFilePermissionAccess(), streamHasher, Interners.newStrongInterner());
        OriginMetadataFactory origin = new OriginMetadataFactory(new InetAddressFactory(), tmp.getRoot(), "user", "os", "invocation-1");
        BuildCacheCommandFactory commands = new DefaultBuildCacheCommandFactory(new GZipBuildCacheEntryPacker(tar), origin);
        BuildCacheServiceHandleFactory handles = new BuildCacheServiceHandleFactory() {
            @Override
            public LocalBuildCacheServiceHandle toHandle(LocalBuildCacheService service, boolean push) {
                return new DefaultLocalBuildCacheServiceHandle(service, push);
            }

            @Override
            public BuildCacheServiceHandle toHandle(BuildCacheService service, boolean push, BuildCacheServiceRole role, boolean logStackTraces) {
                return service == null ? NullBuildCacheServiceHandle.INSTANCE : new BaseBuildCacheServiceHandle(service, push, role, logStackTraces);
            }
        };
        BuildCacheController controller = new DefaultBuildCacheController(
            new BuildCacheServicesConfiguration(local, true, remote, false), handles, tmp.newFolder(), false, false);
        return new DefaultBuildCacheSession(Cacheability.enabled(), commands, controller);
    }

    private static CacheKey key(String value) {
        Hasher hasher = Hashing.newHasher();
        hasher.putString(value);
        HashCode hash = hasher.hash();
        return new CacheKey(CacheabilityResult.getUnspecified(), hash, null, ImmutableSortedMap.of(), ImmutableSortedMap.of(), ImmutableSortedSet.of(), null);
    }

    private static CacheableEntity entity(File classes) {
        return new CacheableEntity() {
            @Override
            public String getIdentity() {
                return "compiler:compile";
            }

            @Override
            public String getDisplayName() {
                return getIdentity();
            }

            @Override
            public void visitTrees(CacheableTreeVisitor visitor) {
                visitor.visitTree("classes", TreeType.DIRECTORY, classes);
            }
        };
    }

    private FileSystemSnapshot snapshot(File dir) {
        return new DirectorySnapshotter(new org.gradle.internal.hash.FileHasher() {
            @Override
            public HashCode hash(File file) {
                try (InputStream in = new FileInputStream(file)) {
                    return streamHasher.hash(in);
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            }

            @Override
            public HashCode hash(File file, long length, long lastModified) {
                return hash(file);
            }
        }, Interners.newStrongInterner()).snapshot(dir.getAbsolutePath(), null, new AtomicBoolean());
    }

    private static CurrentFileCollectionFingerprint outputFingerprint(FileSystemSnapshot snapshot) {
        return DefaultCurrentFileCollectionFingerprint.from(ImmutableList.of(snapshot), AbsolutePathFingerprintingStrategy.INSTANCE);
    }

    private static HashCode relativeHash(FileSystemSnapshot snapshot) {
        return DefaultCurrentFileCollectionFingerprint.from(ImmutableList.of(snapshot), RelativePathFingerprintingStrategy.INSTANCE).getHash();
    }

    private static void write(File file, String text) throws IOException {
        Files.createDirectories(file.getParentFile().toPath());
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
