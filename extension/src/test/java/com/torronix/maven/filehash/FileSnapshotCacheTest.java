package com.torronix.maven.filehash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableList;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.Interner;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.Interners;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.gradle.internal.hash.DefaultStreamHasher;
import org.gradle.internal.hash.HashCode;
import org.gradle.internal.snapshot.DirectorySnapshot;
import org.gradle.internal.snapshot.FileSystemLocationSnapshot;
import org.gradle.internal.snapshot.FileSystemSnapshot;
import org.gradle.internal.snapshot.FileSystemSnapshotVisitor;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileSnapshotCacheTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Interner<String> interner = Interners.newStrongInterner();
    private final FileSnapshotCache cache = new FileSnapshotCache(interner, new CachingFileHasher(new DefaultStreamHasher(), interner, new FileTimeResolutions()));

    @Test
    public void snapshotsOfAChangedFileHashDifferently() throws IOException {
        File file = write("out/report.txt", "first");
        cache.beforeExecution();
        HashCode before = ((FileSystemLocationSnapshot) cache.snapshot(file)).getHash();

        write("out/report.txt", "second");
        cache.beforeExecution();
        HashCode after = ((FileSystemLocationSnapshot) cache.snapshot(file)).getHash();

        assertNotEquals(before, after);
    }

    @Test
    public void snapshotMatchingKeepsIncludedFilesOutsideExcludedDirectories() throws IOException {
        write("src/App.java", "a");
        write("src/notes.txt", "b");
        write("src/gen/Generated.java", "c");
        write("src/main/Deep.JAVA", "d");

        FileSystemSnapshot snapshot = cache.snapshotMatching(new File(tmp.getRoot(), "src"), ImmutableList.of("**/*.java"), ImmutableList.of("gen/"));

        assertEquals(ImmutableList.of("App.java"), fileNames(snapshot));
    }

    private File write(String path, String text) throws IOException {
        File file = new File(tmp.getRoot(), path);
        Files.createDirectories(file.getParentFile().toPath());
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static List<String> fileNames(FileSystemSnapshot snapshot) {
        List<String> names = new ArrayList<>();
        snapshot.accept(new FileSystemSnapshotVisitor() {
            @Override
            public boolean preVisitDirectory(DirectorySnapshot directorySnapshot) {
                return true;
            }

            @Override
            public void visitFile(FileSystemLocationSnapshot fileSnapshot) {
                names.add(fileSnapshot.getName());
            }

            @Override
            public void postVisitDirectory(DirectorySnapshot directorySnapshot) {
            }
        });
        return names;
    }
}
