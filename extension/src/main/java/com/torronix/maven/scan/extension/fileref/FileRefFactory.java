/*
 * Creates file references for Maven events, each expressed relative to the workspace root,
 * relative to the Maven local repository, or as an absolute path. The builder records root
 * directories through the base class's withRoot, and the base class's create calls the newFactory
 * hook to build the factory from a map of root type to path. The factory's raw hooks newFileRef
 * and newAbsoluteFileRef forward to the typed creators below. fromRequest is the path used during
 * a build: it takes both roots from the Maven execution request.
 */
package com.torronix.maven.scan.extension.fileref;

import com.torronix.scan.eventmodel.fileref.MvnFileRefRootType_1;
import com.torronix.scan.eventmodel.fileref.MvnFileRef_1_0;
import com.torronix.scan.plugin.internal.model.fileref.AbstractFileRefFactory;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.util.Map;

import org.apache.maven.execution.MavenExecutionRequest;

public final class FileRefFactory extends AbstractFileRefFactory {

    /**
     * Adds Maven-specific root setters on top of the generic builder, one per MvnFileRefRootType_1
     * root other than ABSOLUTE.
     */
    public static final class FileRefFactoryBuilder extends AbstractFileRefFactory.Builder {
        @SuppressFBWarnings
        public FileRefFactoryBuilder workspace(File workspaceRoot) {
            return (FileRefFactoryBuilder) withRoot(MvnFileRefRootType_1.WORKSPACE, workspaceRoot);
        }

        @SuppressFBWarnings
        public FileRefFactoryBuilder mavenLocalRepository(File mavenLocalRepository) {
            return (FileRefFactoryBuilder) withRoot(MvnFileRefRootType_1.MAVEN_LOCAL_REPOSITORY, mavenLocalRepository);
        }

        protected FileRefFactory build(Map<MvnFileRefRootType_1, String> rootPaths) {
            return new FileRefFactory(rootPaths);
        }

        protected FileRefFactoryBuilder self() {
            return this;
        }

        // The base class hooks are raw; they delegate to the typed methods above.
        @Override
        protected AbstractFileRefFactory.Builder getSelf() {
            return self();
        }

        @Override
        protected Object newFactory(Map rootPaths) {
            return build(rootPaths);
        }
    }

    private FileRefFactory(Map<MvnFileRefRootType_1, String> rootPaths) {
        super(rootPaths);
    }

    protected MvnFileRef_1_0 createFileRef(MvnFileRefRootType_1 rootType, String path) {
        return new MvnFileRef_1_0(rootType, path);
    }

    /**
     * Absolute references carry the ABSOLUTE root type and the full path, for files that lie under
     * none of the configured roots.
     */
    protected MvnFileRef_1_0 createAbsoluteFileRef(String filePath) {
        return new MvnFileRef_1_0(MvnFileRefRootType_1.ABSOLUTE, filePath);
    }

    @SuppressFBWarnings
    static FileRefFactory fromRequest(MavenExecutionRequest emr) {
        return (FileRefFactory) builder()
            .workspace(new File(emr.getBaseDirectory()))
            .mavenLocalRepository(new File(emr.getLocalRepository().getBasedir()))
            .create();
    }

    public static FileRefFactoryBuilder builder() {
        return new FileRefFactoryBuilder();
    }

    // The base class hooks are raw; they delegate to the typed factory methods above.
    @Override
    protected Object newAbsoluteFileRef(String filePath) {
        return createAbsoluteFileRef(filePath);
    }

    @Override
    protected Object newFileRef(Comparable rootType, String path) {
        // The cast expects every root type handed back by the base class to be an
        // MvnFileRefRootType_1, as are the roots set through this builder's methods.
        return createFileRef((MvnFileRefRootType_1) rootType, path);
    }

}
