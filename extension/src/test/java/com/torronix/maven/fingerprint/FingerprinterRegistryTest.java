package com.torronix.maven.fingerprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.google.inject.Guice;
import com.google.inject.TypeLiteral;
import com.torronix.maven.caching.disabled.NormalizationStrategy;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableList;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.Interner;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.Interners;
import com.torronix.maven.filehash.FileSnapshotCache;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.gradle.internal.fingerprint.impl.DefaultCurrentFileCollectionFingerprint;
import org.gradle.internal.hash.DefaultStreamHasher;
import org.gradle.internal.hash.HashCode;
import org.gradle.internal.hash.StreamHasher;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FingerprinterRegistryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final FileSnapshotCache snapshots = Guice.createInjector(binder -> {
        binder.bind(StreamHasher.class).to(DefaultStreamHasher.class);
        binder.bind(new TypeLiteral<Interner<String>>() {
        }).toInstance(Interners.newStrongInterner());
    }).getInstance(FileSnapshotCache.class);
    private final FingerprinterRegistry registry = new FingerprinterRegistry(new NoOpFingerprintCache());

    @Test
    public void classpathJarCountsByItsEntriesLessTimestampsAndIgnoredFiles() throws IOException {
        HashCode built = classpathHash(jar("built", 1_000_000_000_000L, "class v1", "built at 1", false));
        HashCode repacked = classpathHash(jar("repacked", 1_600_000_000_000L, "class v1", "built at 2", true));
        HashCode changed = classpathHash(jar("changed", 1_000_000_000_000L, "class v2", "built at 1", false));

        assertEquals(built, repacked);
        assertNotEquals(built, changed);
    }

    private HashCode classpathHash(File root) {
        return DefaultCurrentFileCollectionFingerprint.from(ImmutableList.of(snapshots.snapshot(root)),
            registry.forStrategy(NormalizationStrategy.CLASSPATH, ImmutableList.of("META-INF/build.properties"))).getHash();
    }

    private File jar(String folder, long time, String classContent, String buildInfo, boolean reversed) throws IOException {
        File jar = new File(tmp.newFolder(folder), "lib.jar");
        ImmutableList<String[]> entries = ImmutableList.of(
            new String[] {"com/example/", null},
            new String[] {"com/example/Greeter.class", classContent},
            new String[] {"META-INF/build.properties", buildInfo});
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(jar.toPath()))) {
            for (String[] entry : reversed ? entries.reverse() : entries) {
                ZipEntry zipEntry = new ZipEntry(entry[0]);
                zipEntry.setTime(time);
                out.putNextEntry(zipEntry);
                if (entry[1] != null) {
                    out.write(entry[1].getBytes(StandardCharsets.UTF_8));
                }
                out.closeEntry();
            }
        }
        return jar;
    }
}
