/*
 * Produces the implementation part of a goal's cache key: a hash of the Java VM and Maven versions
 * plus the extension identity, the mojo class name, and a classpath-normalized fingerprint of
 * every file on the mojo's class loader. The environment values are read once into static fields
 * at class initialization. Class-loader files are snapshotted through the injected snapshotter on
 * every call and fingerprinted with the classpath strategy from the strategy factory.
 */
package com.torronix.maven.buildcache.fingerprint;

import com.torronix.enterprise.version.buildagent.BuildAgentVersion;
import com.torronix.maven.buildcache.state.ImplementationFingerprint;
import com.torronix.maven.buildcache.state.Normalization;
import com.torronix.maven.snapshot.FileSystemSnapshotter;
import com.torronix.scan.plugin.internal.meta.CurrentBuildAgentVersion;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.maven.Maven;
import org.apache.maven.plugin.Mojo;
import org.shared.core.fingerprint.FileCollectionFingerprint;
import org.shared.core.fingerprint.FingerprintingStrategy;
import org.shared.core.fingerprint.impl.DefaultFileCollectionFingerprint;
import org.shared.core.hash.HashCode;
import org.shared.core.hash.Hasher;
import org.shared.core.hash.Hashing;
import org.shared.core.snapshot.CompositeFileSystemSnapshot;
import org.shared.core.snapshot.FileSystemSnapshot;

class ImplementationFingerprinter {

    private static final String javaVersion =
            System.getProperty("java.vm.specification.version") + "-" + System.getProperty("java.vm.vendor");

    /**
     * Read during class initialization; if the Maven build properties are missing or lack a
     * version, the IllegalStateException aborts loading this class.
     */
    private static final String mavenVersion = readMavenVersion();

    private static final BuildAgentVersion buildAgentVersion = CurrentBuildAgentVersion.get();

    private final FileSystemSnapshotter fileSystemSnapshotter;
    private final FingerprintStrategyFactory fingerprinterRegistry;

    private static String readMavenVersion() {
        try (InputStream resource = Maven.class.getClassLoader().getResourceAsStream("org/apache/maven/messages/build.properties")) {
            if (resource == null) {
                throw new IllegalStateException("Unable to determine Maven version.");
            }
            Properties properties = new Properties();
            properties.load(resource);
            String version = properties.getProperty("version");
            if (version == null) {
                throw new IllegalStateException("Unable to determine Maven version.");
            }
            return version;
        } catch (IOException e) {
            throw new IllegalStateException("Unable to determine Maven version.", e);
        }
    }

    @Inject
    public ImplementationFingerprinter(
            FileSystemSnapshotter fileSystemSnapshotter,
            FingerprintStrategyFactory fingerprinterRegistry
    ) {
        this.fileSystemSnapshotter = fileSystemSnapshotter;
        this.fingerprinterRegistry = fingerprinterRegistry;
    }

    /**
     * Compute a fingerprint of the mojo type for cache key purposes:
     * - extension classloader jars / folders (or the extension version for final and release candidate versions)
     * - mojo classloader jars / folders
     * - mojo execution environment (Java & Maven version)
     */
    public ImplementationFingerprint fingerprintMojoType(Class<? extends Mojo> mojoClazz) {
        // The shared hash is recomputed on every call, which includes re-fingerprinting the
        // extension class loader for builds that are neither final nor release candidates.
        return ImplementationFingerprint.create(
                computeSharedHash(),
                mojoClazz.getName(),
                fingerprintClassLoader(mojoClazz.getClassLoader()));
    }

    private HashCode computeSharedHash() {
        Hasher hasher = Hashing.newHasher();
        hasher.putString("java-" + javaVersion);
        hasher.putString("maven-" + mavenVersion);
        // Final and release-candidate builds are identified by their version string alone. Any
        // other build hashes the files of the extension's own class loader, so changed extension
        // jars change every cache key even without a version change.
        if (buildAgentVersion.isFinal() || buildAgentVersion.isReleaseCandidate()) {
            hasher.putString("gradle-enterprise-maven-extension-" + buildAgentVersion.asString());
        } else {
            ClassLoader extensionClassLoader = ImplementationFingerprinter.class.getClassLoader();
            hasher.putHash(fingerprintClassLoader(extensionClassLoader).getHash());
        }
        return hasher.hash();
    }

    private FileCollectionFingerprint fingerprintClassLoader(ClassLoader cl) {
        // Assumes a URLClassLoader, otherwise the cast throws ClassCastException. URLs with an
        // empty file part are dropped, and each remaining path is decoded and snapshotted in
        // class-path order.
        List<FileSystemSnapshot> classpathSnapshots = Arrays.stream(((URLClassLoader) cl).getURLs())
                .map(URL::getFile)
                .filter(s -> !s.isEmpty())
                .map(ImplementationFingerprinter::decodePath)
                .map(File::new)
                .map(fileSystemSnapshotter::snapshot)
                .collect(Collectors.toList());

        FingerprintingStrategy fingerprinter = fingerprinterRegistry.getStrategy(Normalization.classpath().build());
        return DefaultFileCollectionFingerprint.from(CompositeFileSystemSnapshot.of(classpathSnapshots), fingerprinter, null);
    }

    private static String decodePath(String path) {
        try {
            // Plus signs are escaped first because URLDecoder turns a bare plus into a space: for
            // example a+b%20c becomes a%2Bb%20c and decodes to a+b c, keeping the literal plus.
            return URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
