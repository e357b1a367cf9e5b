/*
 * Builds the cache key for a mojo execution and tracks what the execution did to its outputs.
 * fingerprint runs before the goal: it hashes the implementation, input values, input files and
 * output property names into a CacheKey, then fingerprints whatever already sits at the output
 * locations. postExecute runs after the goal with that PreExecutionFingerprint. It re-fingerprints
 * the outputs, keeping only files that were not there before. It rules the execution non-cacheable
 * if a pre-existing file changed or a do-not-cache condition holds. Each phase runs inside an
 * EventDispatcher operation whose context receives a result object.
 */
package com.torronix.maven.fingerprint;

import com.torronix.maven.caching.disabled.CacheKey;
import com.torronix.maven.caching.disabled.CacheabilityResult;
import com.torronix.maven.caching.disabled.MojoExecutionSpec;
import com.torronix.maven.caching.disabled.NormalizationStrategy;
import com.torronix.maven.common.buildcache.spi.FingerprintOperation;
import com.torronix.maven.common.buildcache.spi.InvalidateOperation;
import com.torronix.maven.common.buildcache.spi.InvalidateResult;
import com.torronix.maven.common.buildcache.spi.ProbeOperation;
import com.torronix.maven.common.buildcache.spi.ProbeResult;
import com.torronix.maven.common.configuration.GradleEnterpriseConfigurationLoader;
import com.torronix.maven.common.mojo.ExecutionContext;
import com.torronix.maven.events.EventDispatcher;
import com.torronix.maven.filehash.FileSnapshotCache;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableList;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableSortedMap;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableSortedSet;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.Ordering;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.gradle.internal.file.FileType;
import org.gradle.internal.fingerprint.CurrentFileCollectionFingerprint;
import org.gradle.internal.fingerprint.FileCollectionFingerprint;
import org.gradle.internal.fingerprint.FileSystemLocationFingerprint;
import org.gradle.internal.fingerprint.FingerprintingStrategy;
import org.gradle.internal.fingerprint.impl.DefaultCurrentFileCollectionFingerprint;
import org.gradle.internal.hash.HashCode;
import org.gradle.internal.hash.Hashable;
import org.gradle.internal.hash.Hasher;
import org.gradle.internal.hash.Hashing;
import org.gradle.internal.snapshot.FileSystemLocationSnapshot;
import org.gradle.internal.snapshot.FileSystemSnapshot;
import org.gradle.internal.snapshot.impl.FileSystemSnapshotFilter;

public class MojoFingerprinter {
    private final ClassLoaderSnapshotter classloaderSnapshotter;
    private final FileSnapshotCache fileSystemSnapshotter;
    private final FingerprinterRegistry fingerprinterRegistry;
    private final EventDispatcher eventDispatcher;

    @Inject
    public MojoFingerprinter(ClassLoaderSnapshotter classloaderSnapshotter,
                             FileSnapshotCache fileSystemSnapshotter,
                             FingerprinterRegistry fingerprinterRegistry,
                             EventDispatcher eventDispatcher) {
        this.classloaderSnapshotter = classloaderSnapshotter;
        this.fileSystemSnapshotter = fileSystemSnapshotter;
        this.fingerprinterRegistry = fingerprinterRegistry;
        this.eventDispatcher = eventDispatcher;
    }

    public PreExecutionFingerprint fingerprint(MojoExecutionSpec properties) {
        CacheKey cacheKey = computeCacheKey(properties);
        // These pre-existing outputs are what postExecute later uses to tell new files from files
        // that were already present.
        SortedMap<String, CurrentFileCollectionFingerprint> preExistingOutputs = outputFingerprints(properties);
        return new PreExecutionFingerprint(cacheKey, preExistingOutputs);
    }

    private CacheKey computeCacheKey(MojoExecutionSpec properties) {
        // The key is computed inside a FingerprintOperation event and handed to the context as a
        // CacheKeyResult before being returned.
        return eventDispatcher.run(new FingerprintOperation(properties.getGoalExecution()), context -> {
            CacheKey key = buildCacheKey(properties);
            context.set(new CacheKeyResult(key));
            return key;
        });
    }

    private CacheKey buildCacheKey(MojoExecutionSpec properties) {
        // The mojo class's loader must be a URLClassLoader, since ClassLoaderSnapshotter casts it.
        ImplementationFingerprint implementationFingerprint = classloaderSnapshotter.fingerprint(properties.getMojoClass());
        ImmutableSortedMap<String, Hashable> inputFingerprints = inputValueFingerprints(properties);
        ImmutableSortedMap<String, CurrentFileCollectionFingerprint> inputFileFingerprints = inputFileFingerprints(properties);
        ImmutableSortedSet<String> outputPropertyNames = outputPropertyNames(properties);

        // The hashing order is fixed: implementation, then each input value as name and value
        // hash, then each input file property as name and collection hash, then output property
        // names. The sorted maps and set keep declaration order from changing the key.
        Hasher hasher = Hashing.newHasher();
        implementationFingerprint.appendToHasher(hasher);
        inputFingerprints.forEach((key, value) -> {
            hasher.putString(key);
            value.appendToHasher(hasher);
        });
        inputFileFingerprints.forEach((key, value) -> {
            hasher.putString(key);
            hasher.putHash(value.getHash());
        });
        // Output names are part of the key, so adding or renaming an output property changes the
        // key even when no input changed.
        outputPropertyNames.forEach(hasher::putString);

        // An invalid hasher yields a non-cacheable result carrying the hasher's reason and a null
        // hash. A valid one yields unspecified cacheability and the computed hash.
        CacheabilityResult cacheability = hasher.isValid() ? CacheabilityResult.getUnspecified() : CacheabilityResult.markedNonCacheable(hasher.getInvalidReason());
        HashCode cacheKey = hasher.isValid() ? hasher.hash() : null;
        return new CacheKey(cacheability, cacheKey, implementationFingerprint.getFingerprint(), inputFingerprints, inputFileFingerprints, outputPropertyNames, properties.getGoalExecution());
    }

    private ImmutableSortedMap<String, Hashable> inputValueFingerprints(MojoExecutionSpec properties) {
        ValueFingerprinter valueFingerprinter = new ValueFingerprinter(properties);
        // One ValueFingerprinter serves every input property. Two properties with the same name
        // make the sorted-map collector throw IllegalArgumentException.
        return properties.getInputProperties().stream()
                .collect(ImmutableSortedMap.toImmutableSortedMap(
                        Ordering.<String>natural(),
                        MojoExecutionSpec.Property::getName,
                        property -> valueFingerprinter.fingerprint(property.getValue())));
    }

    private ImmutableSortedMap<String, CurrentFileCollectionFingerprint> inputFileFingerprints(MojoExecutionSpec properties) {
        // Returning early skips loading the project configuration when there is no input file
        // property.
        if (properties.getInputFileProperties().isEmpty()) {
            return ImmutableSortedMap.of();
        }
        // The ignored files are loaded once and passed to every input file property's strategy.
        List<String> ignoredFiles = runtimeClassPathIgnoredFiles(properties.getGoalExecution());
        return properties.getInputFileProperties().stream().collect(ImmutableSortedMap.toImmutableSortedMap(
                Ordering.<String>natural(),
                MojoExecutionSpec.Property::getName,
                property -> fingerprintInputFile(property, ignoredFiles)));
    }

    /**
     * Read from the goal's own project, so modules may leave out different files.
     */
    private static List<String> runtimeClassPathIgnoredFiles(ExecutionContext goalExecution) {
        return GradleEnterpriseConfigurationLoader.loadProjectConfiguration(goalExecution.getProject(), goalExecution.getSession())
                .normalization.runtimeClassPath.ignoredFiles;
    }

    private CurrentFileCollectionFingerprint fingerprintInputFile(MojoExecutionSpec.InputFilesProperty inputFileProperty, List<String> ignoredFiles) {
        // Each root is snapshotted with the property's include and exclude patterns. All roots
        // then go into one fingerprint, using the strategy for the property's normalizer plus the
        // ignored files.
        ImmutableList<FileSystemSnapshot> snapshots = inputFileProperty.getFiles().stream()
                .map(root -> fileSystemSnapshotter.snapshotMatching(root, inputFileProperty.getIncludes(), inputFileProperty.getExcludes()))
                .collect(ImmutableList.toImmutableList());
        FingerprintingStrategy fingerprinter = fingerprinterRegistry.forStrategy(inputFileProperty.getNormalizer(), ignoredFiles);
        return DefaultCurrentFileCollectionFingerprint.from(snapshots, fingerprinter);
    }

    private SortedMap<String, CurrentFileCollectionFingerprint> outputFingerprints(MojoExecutionSpec properties) {
        // Runs inside a ProbeOperation event; the fingerprints are taken before the ProbeResult is
        // set on the context.
        return eventDispatcher.run(new ProbeOperation(properties.getGoalExecution()), context -> {
            SortedMap<String, CurrentFileCollectionFingerprint> existingOutputs = currentOutputFingerprints(properties);
            context.set(new ProbeResult());
            return existingOutputs;
        });
    }

    private SortedMap<String, CurrentFileCollectionFingerprint> currentOutputFingerprints(MojoExecutionSpec properties) {
        // The accept-all filter keeps every location, so before execution each output fingerprint
        // covers everything currently at the output path.
        return filteredOutputFingerprints(properties, location -> true);
    }

    private SortedMap<String, CurrentFileCollectionFingerprint> filteredOutputFingerprints(MojoExecutionSpec properties, Predicate<FileSystemLocationSnapshot> filter) {
        // Shared by the probe before execution and by snapshotOutputs after it; only the filter
        // differs between the two.
        return properties.getOutputFileProperties().stream().collect(ImmutableSortedMap.toImmutableSortedMap(
                Ordering.<String>natural(),
                MojoExecutionSpec.Property::getName,
                property -> outputFileFingerprint(property, filter)));
    }

    private CurrentFileCollectionFingerprint outputFileFingerprint(MojoExecutionSpec.OutputFileProperty property, Predicate<FileSystemLocationSnapshot> filter) {
        FingerprintingStrategy fingerprintingStrategy = fingerprinterRegistry.forStrategy(NormalizationStrategy.OUTPUT);
        File file = property.getFile();
        // A property without a file gets the OUTPUT strategy's empty fingerprint instead of a
        // snapshot.
        if (file == null) {
            return fingerprintingStrategy.getEmptyFingerprint();
        }
        // The filter runs on the snapshot before fingerprinting, so rejected locations are absent
        // from the resulting output fingerprint.
        FileSystemSnapshot snapshot = FileSystemSnapshotFilter.filterSnapshot((fileSnapshot, path) -> filter.test(fileSnapshot), fileSystemSnapshotter.snapshot(file));
        return DefaultCurrentFileCollectionFingerprint.from(ImmutableList.of(snapshot), fingerprintingStrategy);
    }

    private ImmutableSortedSet<String> outputPropertyNames(MojoExecutionSpec properties) {
        return properties.getOutputFileProperties().stream()
                .map(MojoExecutionSpec.Property::getName)
                .collect(ImmutableSortedSet.toImmutableSortedSet(Ordering.<String>natural()));
    }

    public MojoExecutionResult postExecute(MojoExecutionSpec properties, PreExecutionFingerprint preExecutionMojoFingerprint) {
        // Order matters here. The filter collects modified paths while snapshotOutputs runs, so
        // getModifiedPaths is read only after the outputs were snapshotted.
        Map<String, HashCode> preExistingFiles = preExistingFileHashes(preExecutionMojoFingerprint);
        ModifiedOutputFilter filter = new ModifiedOutputFilter(preExistingFiles);
        Map<String, CurrentFileCollectionFingerprint> newOutputs = snapshotOutputs(properties, filter);
        Set<String> inplaceModifications = filter.getModifiedPaths();
        CacheabilityResult cacheability = cacheabilityOf(properties, inplaceModifications);
        return new MojoExecutionResult(preExecutionMojoFingerprint, newOutputs, cacheability);
    }

    private CacheabilityResult cacheabilityOf(MojoExecutionSpec properties, Set<String> inplaceModifications) {
        // A modified pre-existing file decides the result alone, and the do-not-cache suppliers
        // are then not evaluated.
        if (!inplaceModifications.isEmpty()) {
            return CacheabilityResult.markedNonCacheable("pre-existing files were modified. Cacheable goals may only create new files.");
        }
        // Results are folded with orElse, starting from unspecified, so an empty condition map
        // yields unspecified.
        return properties.getDoNotCacheIfConditions().entrySet().stream()
                .map(this::conditionCacheability)
                .reduce(CacheabilityResult.getUnspecified(), CacheabilityResult::orElse);
    }

    private CacheabilityResult conditionCacheability(Map.Entry<String, Supplier<Boolean>> condition) {
        // A condition whose supplier returns true becomes non-cacheable, with its map key as the
        // reason.
        if (condition.getValue().get()) {
            return CacheabilityResult.markedNonCacheable(condition.getKey());
        } else {
            return CacheabilityResult.getUnspecified();
        }
    }

    private Map<String, CurrentFileCollectionFingerprint> snapshotOutputs(MojoExecutionSpec properties, ModifiedOutputFilter filter) {
        // Runs inside an InvalidateOperation event; the returned map holds only locations the
        // filter accepted.
        return eventDispatcher.run(new InvalidateOperation(properties.getGoalExecution()), context -> {
            SortedMap<String, CurrentFileCollectionFingerprint> outputs = filteredOutputFingerprints(properties, filter);
            context.set(new InvalidateResult());
            return outputs;
        });
    }

    private Map<String, HashCode> preExistingFileHashes(PreExecutionFingerprint preExecutionMojoFingerprint) {
        // Keys are normalized paths gathered across all output properties. The OUTPUT strategy
        // normalizes to the absolute path, which ModifiedOutputFilter looks them up by.
        return preExecutionMojoFingerprint.getPreExistingOutputFingerprints().values().stream()
                .map(FileCollectionFingerprint::getFingerprints)
                .map(Map::values)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(FileSystemLocationFingerprint::getNormalizedPath, FileSystemLocationFingerprint::getNormalizedContentHash, this::mergeHashes));
    }

    /**
     * A path found under more than one output property, such as overlapping output locations, is
     * kept if both hashes agree. If they differ, collection aborts with IllegalStateException.
     */
    private HashCode mergeHashes(HashCode oldValue, HashCode newValue) {
        if (oldValue.equals(newValue)) {
            return oldValue;
        }
        throw new IllegalStateException("Inconsistent output hashes found.");
    }

    // Accepts only locations that did not exist before execution and records pre-existing files whose content changed.
    private static class ModifiedOutputFilter implements Predicate<FileSystemLocationSnapshot> {
        /**
         * Keyed by absolute path, matching the normalized paths collected by
         * preExistingFileHashes.
         */
        private final Map<String, HashCode> preExistingHashes;
        /**
         * Insertion-ordered and filled as a side effect of filtering, so it is complete only once
         * the whole output snapshot has been filtered.
         */
        private final Set<String> modifiedPaths = new LinkedHashSet<>();

        public ModifiedOutputFilter(Map<String, HashCode> preExistingFiles) {
            this.preExistingHashes = preExistingFiles;
        }

        public boolean accept(FileSystemLocationSnapshot location) {
            // Directories and other non-regular locations are never compared and are always kept.
            if (location.getType() != FileType.RegularFile) {
                return true;
            }
            // Example: a file that had hash H1 and now has H2 is dropped and recorded as modified.
            // If it still has H1, it is dropped without being recorded. A path absent from the map
            // is new and is kept.
            HashCode hashCode = preExistingHashes.get(location.getAbsolutePath());
            if (hashCode == null) {
                return true;
            }
            if (!location.getHash().equals(hashCode)) {
                modifiedPaths.add(location.getAbsolutePath());
            }
            return false;
        }

        public Set<String> getModifiedPaths() {
            return modifiedPaths;
        }

        /**
         * Forwards to accept, so this filter can be passed wherever a Predicate is expected.
         */
        @Override
        public boolean test(FileSystemLocationSnapshot location) {
            return accept(location);
        }
    }
}
