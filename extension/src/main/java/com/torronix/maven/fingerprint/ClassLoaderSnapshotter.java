/*
 * Computes a hash identifying the code that runs a Maven mojo. fingerprint feeds one hasher in a
 * fixed order: the JVM and Maven versions, the extension's own identity, the mojo class name, then
 * a content fingerprint of the mojo class loader's class path. Class path entries are snapshotted
 * through the shared FileSnapshotCache and fingerprinted with the CLASSPATH normalization from
 * FingerprinterRegistry. If the hasher ends up invalid, the result falls back to a fingerprint
 * built from the class itself.
 */
package com.torronix.maven.fingerprint;

import com.torronix.maven.caching.disabled.NormalizationStrategy;
import com.torronix.maven.filehash.FileSnapshotCache;
import com.torronix.scan.plugin.internal.meta.CurrentBuildAgentVersion;
import com.torronix.scan.version.BuildAgentVersion;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.maven.Maven;
import org.apache.maven.plugin.Mojo;
import org.gradle.internal.fingerprint.CurrentFileCollectionFingerprint;
import org.gradle.internal.fingerprint.impl.DefaultCurrentFileCollectionFingerprint;
import org.gradle.internal.hash.Hasher;
import org.gradle.internal.hash.Hashing;
import org.gradle.internal.snapshot.FileSystemSnapshot;

class ClassLoaderSnapshotter {
    /**
     * Joining the specification version with the vendor means two JVMs of the same version from
     * different vendors give different fingerprints.
     */
    private static final String javaVersionKey =
            System.getProperty("java.vm.specification.version") + "-" + System.getProperty("java.vm.vendor");
    /**
     * Read once at class initialization, so an IllegalStateException from readMavenVersion
     * surfaces as ExceptionInInitializerError on first use of this class.
     */
    private static final String mavenVersion = readMavenVersion();
    private static final BuildAgentVersion buildAgentVersion = BuildAgentVersion.parse(CurrentBuildAgentVersion.get());
    private final FileSnapshotCache fileSystemSnapshotter;
    private final FingerprinterRegistry fingerprinterRegistry;

    private static String readMavenVersion() {
        // The resource is found through Maven's own class loader, so it describes the running
        // Maven. A missing resource, a missing version key or a read error all end in
        // IllegalStateException.
        try (InputStream input = Maven.class.getClassLoader().getResourceAsStream("org/apache/maven/messages/build.properties")) {
            if (input == null) {
                throw new IllegalStateException("Unable to determine Maven version.");
            }
            final Properties p = new Properties();
            p.load(input);
            String version = p.getProperty("version");
            if (version == null) {
                throw new IllegalStateException("Unable to determine Maven version.");
            }
            return version;
        } catch (IOException e) {
            throw new IllegalStateException("Unable to determine Maven version.", e);
        }
    }

    @Inject
    public ClassLoaderSnapshotter(FileSnapshotCache fileSystemSnapshotter, FingerprinterRegistry fingerprinterRegistry) {
        this.fileSystemSnapshotter = fileSystemSnapshotter;
        this.fingerprinterRegistry = fingerprinterRegistry;
    }

    public ImplementationFingerprint fingerprint(Class<? extends Mojo> type) {
        ClassLoader classLoader = type.getClassLoader();
        Hasher hasher = Hashing.newHasher();
        appendEnvironment(hasher);
        hasher.putString(type.getName());
        // The mojo's class loader must be a URLClassLoader; any other loader makes this cast throw
        // ClassCastException.
        appendClasspath((URLClassLoader) classLoader, hasher);
        // isValid is false only if something marked the hasher invalid; in that case the
        // type-based fallback replaces the computed hash.
        if (hasher.isValid()) {
            return ImplementationFingerprint.of(hasher.hash());
        } else {
            return ImplementationFingerprint.of(type);
        }
    }

    private void appendEnvironment(Hasher hasher) {
        hasher.putString("java-" + javaVersionKey);
        hasher.putString("maven-" + mavenVersion);
        if (buildAgentVersion.isRelease() || buildAgentVersion.isPreRelease()) {
            // for released extension use version
            hasher.putString("gradle-enterprise-maven-extension-" + buildAgentVersion.getVersionString());
        } else {
            // otherwise use contents of the extension's own classpath
            appendClasspath((URLClassLoader) ClassLoaderSnapshotter.class.getClassLoader(), hasher);
        }
    }

    private void appendClasspath(URLClassLoader urlClassLoader, Hasher hasher) {
        // Entries whose decoded path is empty are dropped before File construction. Each remaining
        // entry is snapshotted on its own, and the list keeps the loader's URL order.
        List<FileSystemSnapshot> snapshots = Arrays.stream(urlClassLoader.getURLs())
                .map(ClassLoaderSnapshotter::decodedPath)
                .filter(file -> !file.isEmpty())
                .map(File::new)
                .map(fileSystemSnapshotter::snapshot)
                .collect(Collectors.toList());
        CurrentFileCollectionFingerprint fingerprint = DefaultCurrentFileCollectionFingerprint.from(snapshots, fingerprinterRegistry.forStrategy(NormalizationStrategy.CLASSPATH));
        hasher.putHash(fingerprint.getHash());
    }

    private static String decodedPath(URL url) {
        try {
            String path = url.toURI().getPath();
            // toURI().getPath() decodes escapes, so file:/a%20b/x.jar gives "/a b/x.jar" where
            // getFile keeps "%20". Opaque URIs have a null path and fall back to getFile, as do
            // URLs that are not valid URIs.
            return path != null ? path : url.getFile();
        } catch (URISyntaxException e) {
            return url.getFile();
        }
    }
}
