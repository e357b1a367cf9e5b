/*
 * Measures how coarsely each file system stores modification times and answers lookups from that
 * table. On the Maven execution request event it probes the temp directory, the user home and the
 * project base directory. A root on a file system already measured is skipped. A probe writes a
 * temp file, sets an off-grid modification time, reads it back and picks the coarsest candidate
 * that divides the result.
 */
package com.torronix.maven.snapshot.cache;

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
class FileTimeResolutionDetector extends AbstractEventSpy {

    /**
     * Probe file time in milliseconds that is not a multiple of any candidate
     * resolution coarser than one millisecond.
     */
    private static final FileTime probeTime = FileTime.fromMillis(11111);

    /**
     * Also returned for unmeasured file systems and on probe failure; it is the coarsest
     * candidate, so callers err toward distrusting timestamps.
     */
    private static final Duration defaultResolution = Duration.ofMillis(2000);
    private static final Duration fallbackResolution = Duration.ofMillis(1);
    /**
     * Ordered coarsest first, and the first divisor of the read-back time wins. Example: 11111 ms
     * read back as 12000 ms picks 2000 ms; as 11000 ms it picks 1000 ms, because 11000 % 2000 =
     * 1000; as 11110 ms it picks 10 ms; unchanged, it picks 1 ms.
     */
    private static final Duration[] candidateResolutions = new Duration[] {
        defaultResolution,
        Duration.ofMillis(1000),
        Duration.ofMillis(10),
        fallbackResolution
    };

    private final ConcurrentMap<FileSystem, Duration> resolutionsByFileSystem = new ConcurrentHashMap<>();

    public Duration resolutionFor(Path path) {
        return resolutionsByFileSystem.getOrDefault(path.getFileSystem(), defaultResolution);
    }

    @Override
    public void onEvent(Object event) {
        if (event instanceof MavenExecutionRequest) {
            detectResolutions((MavenExecutionRequest) event);
        }
    }

    private void detectResolutions(MavenExecutionRequest request) {
        Path tempDir = Paths.get(System.getProperty("java.io.tmpdir"));
        Path userHome = Paths.get(System.getProperty("user.home"));
        Path projectDir = Paths.get(request.getBaseDirectory());

        Stream.of(tempDir, userHome, projectDir).forEach(root -> {
            Duration duration = resolutionsByFileSystem.computeIfAbsent(root.getFileSystem(), fs -> measureResolution(root));
        });
    }

    private Duration measureResolution(Path root) {
        Path temp = null;
        try {
            temp = Files.createTempFile(root, "file-time", "measurement");
            Files.setLastModifiedTime(temp, probeTime);
            long mTime = Files.getLastModifiedTime(temp).toMillis();
            for (Duration resolution : candidateResolutions) {
                if (mTime % resolution.toMillis() == 0L) {
                    return resolution;
                }
            }
            return fallbackResolution;
        } catch (IOException e) {
            // Any failure to create, stamp or read the probe falls back to the 2000 ms default.
            return defaultResolution;
        } finally {
            // The probe file is removed on every path, including after a failure.
            if (temp != null) {
                FileUtils.deleteQuietly(temp.toFile());
            }
        }
    }
}
