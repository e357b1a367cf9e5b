/*
 * Measures, per file system, how coarsely stored modification times are rounded, and answers that
 * resolution to CachingFileHasher. As an event spy it reacts only to the Maven execution request.
 * For that request it probes the temp directory, the user home and the project base directory, and
 * stores one resolution per file system. Until a file system has been measured, and whenever a
 * probe fails, the 2000 ms default applies.
 */
package com.torronix.maven.filehash;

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

import org.apache.maven.eventspy.AbstractEventSpy;
import org.apache.maven.execution.MavenExecutionRequest;

@Singleton
class FileTimeResolutions extends AbstractEventSpy {
    /**
     * The sample has a non-zero millisecond part, so any rounding by the file system shows in the
     * value read back.
     */
    private static final FileTime MODIFIED_TIME_SAMPLE = FileTime.fromMillis(11111);
    private static final Duration DEFAULT_RESOLUTION = Duration.ofMillis(2000);
    private static final Duration FINEST_RESOLUTION = Duration.ofMillis(1);
    /**
     * Ordered from coarsest to finest, so the first divisor that fits is the coarsest resolution
     * consistent with the stored time.
     */
    private static final Duration[] KNOWN_RESOLUTIONS = new Duration[] {
        DEFAULT_RESOLUTION, Duration.ofMillis(1000), Duration.ofMillis(10), FINEST_RESOLUTION
    };

    /**
     * When roots on one file system measure differently, the coarsest measurement is kept.
     */
    private final ConcurrentMap<FileSystem, Duration> resolutionsByFileSystem = new ConcurrentHashMap<>();

    public Duration getResolution(Path path) {
        return resolutionsByFileSystem.getOrDefault(path.getFileSystem(), DEFAULT_RESOLUTION);
    }

    public void onEvent(Object event) {
        if (event instanceof MavenExecutionRequest) {
            measureResolutions((MavenExecutionRequest) event);
        }
    }

    private void measureResolutions(MavenExecutionRequest request) {
        Path tempDir = Paths.get(System.getProperty("java.io.tmpdir"));
        Path userHome = Paths.get(System.getProperty("user.home"));
        Path projectDir = Paths.get(request.getBaseDirectory());

        // Every root is measured. Roots on the same file system keep the coarsest result among
        // them, since they may lie on different volumes.
        Stream.of(tempDir, userHome, projectDir).forEach(root ->
            resolutionsByFileSystem.merge(root.getFileSystem(), measureResolution(root), (a, b) -> a.compareTo(b) >= 0 ? a : b));
    }

    // Sets a sample modification time on a temp file and picks the coarsest resolution the stored time still fits
    private Duration measureResolution(Path root) {
        Path temp = null;
        try {
            // The probe file is created inside the root itself, so it lands on the same file
            // system being measured.
            temp = Files.createTempFile(root, "file-time", "measurement");
            Files.setLastModifiedTime(temp, MODIFIED_TIME_SAMPLE);
            long mTime = Files.getLastModifiedTime(temp).toMillis();
            for (Duration resolution : KNOWN_RESOLUTIONS) {
                // If 11111 is stored as 12000, the result is 2000 ms. If stored as 11000, it is
                // 1000 ms, and 11110 gives 10 ms. An exact 11111 passes none of the first three
                // and matches the last entry, 1 ms.
                boolean matchesResolution = mTime % resolution.toMillis() == 0;
                if (matchesResolution) {
                    return resolution;
                }
            }
            return FINEST_RESOLUTION;
        } catch (IOException e) {
            // If the root cannot be probed, the most cautious resolution is assumed.
            return DEFAULT_RESOLUTION;
        } finally {
            if (temp != null) {
                // The probe file is deleted whether or not the measurement succeeded.
                FileUtils.deleteQuietly(temp.toFile());
            }
        }
    }
}
