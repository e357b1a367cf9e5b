/*
 * Measures, per file system, how coarsely stored modification times are rounded, and getResolution
 * hands that value to callers. On each execution request it writes a temp file under the temp
 * directory, the user home and the project base directory, sets a known modified time and reads it
 * back. Results merge per FileSystem, keeping the coarsest value, and lookups for an unmeasured
 * file system fall back to 2000 ms.
 */
package com.torronix.maven.snapshot;

import com.torronix.maven.extension.internal.dep.org.apache.commons.io.FileUtils;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Stream;

import javax.inject.Singleton;

import org.apache.maven.execution.MavenExecutionRequest;

import com.torronix.maven.common.lifecycle.MavenLifecycleListener;

@Singleton
class FileTimeResolutions implements MavenLifecycleListener {

    /**
     * Worked values: if the time is read back as 11111 it is a multiple only of 1 ms. Rounded to
     * 11110 it gives 10 ms, rounded to 11000 it gives 1000 ms (11000 % 2000 is 1000), and rounded
     * to 10000 or 12000 it gives 2000 ms.
     */
    private static final FileTime MEASUREMENT_TIME = FileTime.fromMillis(11_111);
    private static final Duration DEFAULT_RESOLUTION = Duration.ofMillis(2000);
    private static final Duration MIN_RESOLUTION = Duration.ofMillis(1);
    private static final Duration[] CANDIDATE_RESOLUTIONS = new Duration[]{
        DEFAULT_RESOLUTION,
        Duration.ofMillis(1000),
        Duration.ofMillis(10),
        MIN_RESOLUTION,
    };

    /**
     * This map is never cleared, so results from earlier requests stay and merge with later ones,
     * keeping the coarsest value.
     */
    private final ConcurrentMap<FileSystem, Duration> resolutionsByFileSystem = new ConcurrentHashMap<>();

    public Duration getResolution(Path path) {
        return resolutionsByFileSystem.getOrDefault(path.getFileSystem(), DEFAULT_RESOLUTION);
    }

    @Override
    public void executionRequested(MavenExecutionRequest mavenExecutionRequest) {
        detectResolutions(mavenExecutionRequest);
    }

    private void detectResolutions(MavenExecutionRequest request) {
        Path tempDir = Paths.get(System.getProperty("java.io.tmpdir"));
        Path userHome = Paths.get(System.getProperty("user.home"));
        // Paths.get with a string always uses the default file system, so all three roots merge
        // into a single map entry.
        Path projectDir = Paths.get(request.getBaseDirectory());
        // Every root is measured. Roots on the same file system keep the coarsest result among
        // them, since they may lie on different volumes.
        Stream.of(tempDir, userHome, projectDir)
            .forEach(root -> resolutionsByFileSystem.merge(
                root.getFileSystem(),
                measureResolution(root),
                (a, b) -> a.compareTo(b) >= 0 ? a : b
        ));
    }

    private static Duration measureResolution(Path root) {
        Path temp = null;
        try {
            // If creation fails, temp stays null and the finally block has nothing to delete, and
            // any IOException yields the 2000 ms default.
            temp = Files.createTempFile(root, "file-time", "measurement");
            Files.setLastModifiedTime(temp, MEASUREMENT_TIME);
            long mTime = Files.getLastModifiedTime(temp).toMillis();
            // The coarsest candidate that the stored timestamp is a multiple of is taken as the resolution
            for (Duration resolution : CANDIDATE_RESOLUTIONS) {
                if (mTime % resolution.toMillis() == 0) {
                    return resolution;
                }
            }
            return MIN_RESOLUTION;
        } catch (IOException e) {
            return DEFAULT_RESOLUTION;
        } finally {
            if (temp != null) {
                FileUtils.deleteQuietly(temp.toFile());
            }
        }
    }
}
