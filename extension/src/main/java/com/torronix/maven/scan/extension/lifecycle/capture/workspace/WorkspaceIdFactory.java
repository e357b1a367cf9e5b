/*
 * Gives the build a workspace id kept in a file under the execution root's .mvn/.develocity
 * directory. The file is read when present; otherwise it is created, first reusing an id left in
 * one of two older .mvn locations and deleting those files. Reading and creating call each other
 * with an attempt counter, so a corrupt file or a concurrent writer is retried until attempt 3.
 * Any IOException that escapes falls back to a fresh id that is not stored.
 */
package com.torronix.maven.scan.extension.lifecycle.capture.workspace;

import com.google.inject.Inject;
import com.torronix.maven.common.ids.scope.ScopeId;
import com.torronix.maven.common.ids.scope.UniqueId;
import com.torronix.maven.common.inject.ExtensionComponent;
import com.torronix.scan.plugin.internal.IoUtils;
import com.torronix.scan.plugin.internal.logging.BuildScanLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;
import java.util.UUID;

import org.apache.maven.execution.MavenSession;

@ExtensionComponent
public final class WorkspaceIdFactory {

    private final MavenSession session;

    @Inject
    public WorkspaceIdFactory(MavenSession session) {
        this.session = session;
    }

    WorkspaceId resolveWorkspaceId(BuildScanLogger logger) {
        File rootDir = ExecutionRootLocator.of(this.session).locateRootDirectory();
        Path develocityWorkspaceIdPath = develocityPath(rootDir);
        try {
            // Attempts start at 1, and readWorkspaceId rethrows once a read fails at attempt 3.
            return Files.exists(develocityWorkspaceIdPath) ? readWorkspaceId(rootDir, develocityWorkspaceIdPath, 1)
                : createWorkspaceId(rootDir, develocityWorkspaceIdPath, 1);
        } catch (IOException e) {
            // Reached when attempt 3 still fails or when creating directories, writing or moving
            // throws. The build still gets an id, but it is never written to the file.
            logger.warn("Failed to obtain workspace ID. A new one will be generated for this build execution only.");
            return new WorkspaceId(UniqueId.generate());
        }
    }

    private WorkspaceId readWorkspaceId(File rootDir, Path workspaceIdFile, int attemptNum) throws IOException {
        try (InputStream in = Files.newInputStream(workspaceIdFile)) {
            return new WorkspaceId(UniqueId.read(in));
        } catch (IOException | IllegalArgumentException e) {
            Files.deleteIfExists(workspaceIdFile);
            // The unreadable file has already been deleted above. Example: a corrupt file read at
            // attempt 1 is recreated at attempt 2; if another process wins the move, its file is
            // read at attempt 2, and a failure there leads to create at attempt 3 and, failing
            // again, a rethrow.
            if (attemptNum < 3) {
                return createWorkspaceId(rootDir, workspaceIdFile, attemptNum + 1);
            } else {
                throw e;
            }
        }
    }

    private WorkspaceId createWorkspaceId(File rootDir, Path workspaceIdFile, int attemptNum) throws IOException {
        // Reuse an id from one of the legacy locations if present (the legacy files are deleted),
        // otherwise generate a new one
        Optional<WorkspaceId> legacyDeveloperDirWorkspaceId = readLegacyId(gradleEnterprisePath(rootDir), true);
        // Both legacy reads run before either result is used, so both legacy files are deleted
        // even when the first supplies the id; the .gradle-enterprise id takes precedence.
        Optional<WorkspaceId> legacyPluginWorkspaceId = readLegacyId(legacyIdPath(rootDir), false);
        WorkspaceId workspaceId = legacyDeveloperDirWorkspaceId
            .orElseGet(() -> legacyPluginWorkspaceId
                .orElseGet(() -> new WorkspaceId(UniqueId.generate())));

        // write to a temporary file and move it atomically, so that the id file is never left half-written
        Path tempFile = workspaceIdFile.resolveSibling(workspaceIdFile.getFileName() + "-" + UUID.randomUUID());
        Files.createDirectories(tempFile.getParent());
        try (OutputStream out = Files.newOutputStream(tempFile)) {
            workspaceId.id.write(out);
        }
        try {
            Files.move(
                tempFile,
                workspaceIdFile,
                StandardCopyOption.ATOMIC_MOVE
            );
            return workspaceId;
        } catch (FileAlreadyExistsException e) {
            // the id file was created in the meantime; read it and discard the id we've just created
            return readWorkspaceId(rootDir, workspaceIdFile, attemptNum);
        }
    }

    /**
     * Deletion sits in finally, so a legacy file is removed whether it held a valid id, an
     * unparsable one or failed to open; errors while deleting are ignored.
     */
    private static Optional<WorkspaceId> readLegacyId(Path legacyPath, boolean deleteIfLegacyWorkspaceIdDirEmpty) {
        if (!Files.exists(legacyPath)) {
            return Optional.empty();
        }
        try (InputStream in = Files.newInputStream(legacyPath)) {
            return Optional.of(new WorkspaceId(UniqueId.read(in)));
        } catch (IOException | IllegalArgumentException e) {
            return Optional.empty();
        } finally {
            try {
                Files.deleteIfExists(legacyPath);

                // try to delete the legacy workspace id directory
                if (deleteIfLegacyWorkspaceIdDirEmpty) {
                    Path legacyDirPath = legacyPath.getParent();
                    if (isEmptyDirectory(legacyDirPath)) {
                        Files.deleteIfExists(legacyDirPath);
                    }
                }
            } catch (IOException ignore) {
            }
        }
    }

    private static boolean isEmptyDirectory(Path dirPath) {
        File dir = dirPath.toFile();
        String[] dirContents = dir.list();
        // File.list returns null when the path is not a directory or cannot be listed, which
        // counts as not empty.
        return dir.isDirectory() && dirContents != null && dirContents.length == 0;
    }

    private static Path legacyIdPath(File rootDir) {
        return IoUtils.childFile(rootDir,
            ".mvn" + File.separator + "gradle-enterprise-workspace-id.txt").toPath();
    }

    private static Path gradleEnterprisePath(File rootDir) {
        return IoUtils.childFile(rootDir, ".mvn" + File.separator + ".gradle-enterprise" + File.separator + "gradle-enterprise-workspace-id").toPath();
    }

    private static Path develocityPath(File rootDir) {
        return IoUtils.childFile(rootDir, ".mvn" + File.separator + ".develocity" + File.separator + "develocity-workspace-id").toPath();
    }

    /**
     * The private constructor means only this factory creates instances.
     */
    static final class WorkspaceId extends ScopeId {

        private WorkspaceId(UniqueId workspaceId) {
            super(workspaceId);
        }

    }
}
