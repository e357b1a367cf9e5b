/*
 * Builds the fingerprint of a goal's implementation from three parts. The first is a hash of the
 * Java major version, the Maven version and the extension id with its version, computed once per
 * instance and cached. The second is the goal's class name. The third is a pair of fingerprints of
 * the mojo's input and output snapshots, made with the runtime-classpath and compile-classpath
 * strategies respectively. The version values are static and read during class initialization.
 */
package com.torronix.maven.cache.extension.fingerprinting;

import com.google.inject.Inject;
import com.torronix.enterprise.version.buildagent.BuildAgentVersion;
import com.torronix.maven.common.jvm.JavaVersions;
import com.torronix.maven.common.goals.model.FingerprintPolicy;
import com.torronix.maven.common.scopes.ExtensionComponent;
import com.torronix.maven.cache.extension.snapshot.FileSystemSnapshotter;
import com.torronix.maven.cache.extension.model.ClassLoaderFingerprint;
import com.torronix.maven.cache.extension.model.MojoFingerprint;
import com.torronix.scan.plugin.internal.meta.CurrentBuildAgentVersion;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.maven.Maven;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.descriptor.MojoDescriptor;
import org.gradle.internal.fingerprint.CurrentFileCollectionFingerprint;
import org.gradle.internal.fingerprint.impl.DefaultCurrentFileCollectionFingerprint;
import org.gradle.internal.hash.HashCode;
import org.gradle.internal.hash.Hasher;
import org.gradle.internal.hash.Hashing;
import org.gradle.internal.snapshot.CompositeFileSystemSnapshot;
import org.gradle.internal.snapshot.FileSystemSnapshot;

/**
 * Produces a {@link ClassLoaderFingerprint} of a goal's implementation from the Java and Maven versions,
 * the extension version, the goal class name and the fingerprints of the goal's mojo snapshots.
 */
@ExtensionComponent
class ImplementationFingerprinter {

    static final String pluginId = "develocity-maven-extension";

    private final static int javaVersion = JavaVersions.current().majorVersion();
    /**
     * readMavenVersion throws IllegalStateException if the properties resource or its version
     * entry is missing. Because it runs during static initialization, the class then fails to
     * initialize.
     */
    private final static String mavenVersion = readMavenVersion();
    private final static BuildAgentVersion buildAgentVersion = CurrentBuildAgentVersion.get();
    /**
     * Must stay declared after buildAgentVersion. hashPluginVersion reads that field, and static
     * fields are initialized in declaration order.
     */
    private final static HashCode pluginVersionHash = hashPluginVersion();

    /**
     * Caches the implementation hash. It depends only on static values, so one value holds for the
     * life of the instance.
     */
    private final AtomicReference<HashCode> cachedImplementationHash = new AtomicReference<>();
    private final MojoSnapshotter mojoSnapshotter;
    private final StrategyRegistry fingerprinterRegistry;

    /**
     * Reads the "version" property from Maven's own build.properties, loaded through the class
     * loader of the Maven class.
     */
    static String readMavenVersion()  {
        try (InputStream is = Maven.class.getClassLoader().getResourceAsStream("org/apache/maven/messages/build.properties")) {
            if (is == null) {
                throw new IllegalStateException("Unable to determine Maven version.");
            }
            Properties p = new Properties();
            p.load(is);
            String version = p.getProperty("version");
            if (version == null) {
                throw new IllegalStateException("Unable to determine Maven version.");
            }
            return version;
        } catch (IOException ex) {
            throw new IllegalStateException("Unable to determine Maven version.", ex);
        }
    }

    private static HashCode hashPluginVersion() {
        // Hashes the extension id and version as one string, for example
        // "develocity-maven-extension-" followed by the version string.
        return Hashing.hashString(pluginId + "-" + buildAgentVersion.asString());
    }

    @Inject
    public ImplementationFingerprinter(
        FileSystemSnapshotter fileSystemSnapshotter,
        StrategyRegistry fingerprinterRegistry,
        MojoSnapshotter mojoSnapshotter
    ) {
        this.fingerprinterRegistry = fingerprinterRegistry;
        this.mojoSnapshotter = mojoSnapshotter;
    }

    public ClassLoaderFingerprint fingerprint(
        Class<?> type,
        MojoDescriptor descriptor,
        MavenSession mavenSession
    ) {
        return ClassLoaderFingerprint.of(
            getImplementationHash(),
            type.getName(),
            fingerprintMojoSnapshots(mojoSnapshotter.snapshot(descriptor, mavenSession))
        );
    }

    private MojoFingerprint fingerprintMojoSnapshots(MojoSnapshotter.MojoSnapshots snapshots) {
        return MojoFingerprint.of(
            fingerprintInputs(snapshots.inputs()),
            fingerprintOutputs(snapshots.outputs())
        );
    }

    HashCode getImplementationHash() {
        // Two threads may both compute the hash. compareAndSet keeps the first stored value, and
        // every caller then reads that same value.
        if (cachedImplementationHash.get() == null) {
            cachedImplementationHash.compareAndSet(null, computeImplementationHash());
        }
        return cachedImplementationHash.get();
    }

    /**
     * The order of the three parts is fixed. Changing the order, or the "java-" or "maven-"
     * prefixes, changes every implementation hash.
     */
    private static HashCode computeImplementationHash() {
        Hasher hasher = Hashing.newHasher();
        hasher.putString("java-" + javaVersion);
        hasher.putString("maven-" + mavenVersion);
        hasher.putHash(pluginVersionHash);
        return hasher.hash();
    }

    private CurrentFileCollectionFingerprint fingerprintInputs(List<FileSystemSnapshot> snapshots) {
        // Inputs of the mojo are fingerprinted with the runtime-classpath policy. Outputs, below,
        // use the compile-classpath policy.
        return DefaultCurrentFileCollectionFingerprint.from(CompositeFileSystemSnapshot.of(snapshots), fingerprinterRegistry.getStrategy(FingerprintPolicy.runtimeClasspath().build()), null);
    }

    private CurrentFileCollectionFingerprint fingerprintOutputs(List<FileSystemSnapshot> snapshots) {
        return DefaultCurrentFileCollectionFingerprint.from(CompositeFileSystemSnapshot.of(snapshots), fingerprinterRegistry.getStrategy(FingerprintPolicy.compileClasspath().build()), null);
    }

}
