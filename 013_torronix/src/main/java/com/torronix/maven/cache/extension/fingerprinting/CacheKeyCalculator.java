/*
 * Computes the cache key for one goal execution and takes snapshots of its outputs, running each
 * step as a named build operation. calculateInputs hashes several parts into one key and a
 * cacheability verdict: the implementation fingerprint, the input values, the input file
 * fingerprints, the output property names and the system properties that are not ignored. It then
 * snapshots every output location, and keeps those snapshots in the returned CalculatedInputs.
 * snapshotOutputs later takes a CalculatedInputs and treats its snapshots as the files that
 * already existed. It leaves those files out of the new snapshot, records any whose hash changed,
 * and marks the outputs uncacheable when such a change occurred or any registered condition is
 * true.
 */
package com.torronix.maven.cache.extension.fingerprinting;

import com.google.inject.Inject;
import com.torronix.maven.common.configuration.ConfigurationUtils;
import com.torronix.maven.common.configuration.DevelocityProjectConfiguration;
import com.torronix.maven.common.logging.Logger2;
import com.torronix.maven.common.logging.LoggerFactory2;
import com.torronix.maven.cache.extension.snapshot.FileSystemSnapshotter;
import com.torronix.maven.cache.extension.fingerprinting.CalculateCacheKeyDetails;
import com.torronix.maven.cache.extension.fingerprinting.CalculateCacheKeyResult;
import com.torronix.maven.cache.extension.fingerprinting.DetectOverlappingOutputsDetails;
import com.torronix.maven.cache.extension.fingerprinting.DetectOverlappingOutputsResult;
import com.torronix.maven.cache.extension.fingerprinting.operations.SnapshotOutputsDetails;
import com.torronix.maven.cache.extension.fingerprinting.operations.SnapshotOutputsResult;
import com.torronix.maven.cache.extension.model.Cacheability;
import com.torronix.maven.cache.extension.model.CacheKeyDetails;
import com.torronix.maven.cache.extension.model.ClassLoaderFingerprint;
import com.torronix.maven.cache.extension.model.HashBuilder;
import com.torronix.maven.cache.extension.model.PropertyFingerprint;
import com.torronix.maven.cache.extension.model.TaskExecutionProperties;
import com.torronix.maven.common.goals.model.FingerprintPolicy;
import com.torronix.maven.common.goals.model.MojoSupportLevel;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableList;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableSortedMap;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableSortedSet;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.Ordering;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.function.BooleanSupplier;

import org.apache.maven.plugin.descriptor.MojoDescriptor;
import org.gradle.internal.file.FileType;
import org.gradle.internal.fingerprint.CurrentFileCollectionFingerprint;
import org.gradle.internal.fingerprint.FingerprintingStrategy;
import org.gradle.internal.fingerprint.impl.DefaultCurrentFileCollectionFingerprint;
import org.gradle.internal.hash.HashCode;
import org.gradle.internal.operations.BuildOperationContext;
import org.gradle.internal.operations.BuildOperationDescriptor;
import org.gradle.internal.operations.BuildOperationRunner;
import org.gradle.internal.operations.CallableBuildOperation;
import org.gradle.internal.snapshot.CompositeFileSystemSnapshot;
import org.gradle.internal.snapshot.FileSystemLocationSnapshot;
import org.gradle.internal.snapshot.FileSystemSnapshot;
import org.gradle.internal.snapshot.SnapshotUtil;
import org.gradle.internal.snapshot.SnapshottingFilter;
import org.gradle.internal.snapshot.impl.FileSystemSnapshotFilter;

public class CacheKeyCalculator {

    private static final Logger2 logger = LoggerFactory2.getLogger(CacheKeyCalculator.class);

    private final ImplementationFingerprinter classLoaderSnapshotter;
    private final FileSystemSnapshotter fileSystemSnapshotter;
    private final StrategyRegistry fingerprinterRegistry;
    private final BuildOperationRunner buildOperationRunner;
    private final DevelocityProjectConfiguration develocityProjectConfiguration;
    /**
     * Set when the instance is built. When true, an exception thrown while building the key is
     * logged and turned into an uncacheable result instead of propagating to the caller.
     */
    private final boolean tolerateFingerprintFailures;
    /**
     * Holds no state, so this single instance serves every snapshot of all outputs.
     */
    private final AcceptAllFilter filter;

    @Inject
    public CacheKeyCalculator(
        ImplementationFingerprinter classloaderSnapshotter,
        FileSystemSnapshotter fileSystemSnapshotter,
        StrategyRegistry fingerprinterRegistry,
        BuildOperationRunner buildOperationRunner, DevelocityProjectConfiguration develocityProjectConfiguration
    ) {
        this.classLoaderSnapshotter = classloaderSnapshotter;
        this.fileSystemSnapshotter = fileSystemSnapshotter;
        this.fingerprinterRegistry = fingerprinterRegistry;
        this.buildOperationRunner = buildOperationRunner;
        this.develocityProjectConfiguration = develocityProjectConfiguration;
        // Read only once here. Changing the setting afterwards has no effect on an existing
        // calculator.
        this.tolerateFingerprintFailures = ConfigurationUtils.TOLERATE_FINGERPRINT_FAILURES.isEnabled();
        this.filter = new AcceptAllFilter();
    }

    /**
     * The key is computed before the outputs are snapshotted. The output snapshots returned with
     * the key are what snapshotOutputs later compares against, so callers must keep this result
     * for the same properties.
     */
    public CalculatedInputs calculateInputs(TaskExecutionProperties properties) {
        CacheKeyDetails details = calculateCacheKey(properties);
        SortedMap<String, ? extends FileSystemSnapshot> map = detectOverlappingOutputs(properties);
        return new CalculatedInputs(details, map);
    }

    private CacheKeyDetails calculateCacheKey(TaskExecutionProperties properties) {
        // Wraps the computation in a build operation. Its result carries the key details together
        // with the input file properties, so both are reported alongside the step.
        return buildOperationRunner.call(new CallableBuildOperation<CacheKeyDetails>() {
            @Override
            public CacheKeyDetails call(BuildOperationContext context) {
                CacheKeyDetails details = computeCacheKey(properties);
                context.setResult(new CalculateCacheKeyResult(details, properties.inputFiles()));
                return details;
            }

            @Override
            public BuildOperationDescriptor.Builder description() {
                return BuildOperationDescriptor.displayName(String.format("Calculate cache key for %s", properties.execution()))
                    .details(new CalculateCacheKeyDetails(properties.execution()));
            }
        });
    }

    private CacheKeyDetails computeCacheKey(TaskExecutionProperties properties) {
        MojoDescriptor mojoDescriptor = properties.execution().mojoExecution().getMojoDescriptor();

        // Computed outside the try block, so a failure while fingerprinting the implementation
        // propagates even when failures are tolerated.
        ClassLoaderFingerprint implementationFingerprint = classLoaderSnapshotter.fingerprint(properties.type(), mojoDescriptor, properties.execution().session());
        if (tolerateFingerprintFailures) {
            try {
                return buildCacheKey(properties, implementationFingerprint);
            } catch (Exception e) {
                logger.error("A failure occurred while fingerprinting inputs", e);
                // The fallback has no key (null) and empty maps and sets. It still keeps the
                // implementation fingerprint and the execution, and its cacheability is a failure.
                return new CacheKeyDetails(
                    Cacheability.failure("a failure occurred while fingerprinting inputs"),
                    null,
                    implementationFingerprint,
                    Collections.emptySortedMap(),
                    Collections.emptySortedMap(),
                    Collections.emptySortedSet(),
                    properties.execution()
                );
            }
        } else {
            return buildCacheKey(properties, implementationFingerprint);
        }
    }

    /**
     * The order of sections fed to the hasher defines the key: implementation, the goal name for
     * unsupported goals, input values, input files, output property names, then system properties.
     * Each map is sorted by name, so the declaration order of properties does not matter, but
     * reordering these sections changes every key.
     */
    private CacheKeyDetails buildCacheKey(TaskExecutionProperties properties, ClassLoaderFingerprint implementationFingerprint) {
        ImmutableSortedMap<String, PropertyFingerprint> inputValueFingerprints = collectInputValues(properties);
        ImmutableSortedMap<String, PropertyFingerprint> systemPropertyFingerprints = collectFilteredSystemProperties(properties, develocityProjectConfiguration);
        ImmutableSortedMap<String, CurrentFileCollectionFingerprint> inputFileFingerprints = collectInputFileFingerprints(properties);
        ImmutableSortedSet<String> propertyNames = collectPropertyNames(properties);

        HashBuilder hasher = HashBuilder.create();
        implementationFingerprint.appendToHashBuilder(hasher);
        // For a goal marked as not supported, its name is mixed into the key. A null goal name
        // makes requireNonNull throw a NullPointerException.
        if (properties.mojoSupport().level() == MojoSupportLevel.GOAL_NOT_SUPPORTED) {
            hasher.putString(Objects.requireNonNull(properties.mojoSupport().goalName()));
        }
        // Each name goes in before its fingerprint. Equal values held under different property
        // names therefore still give different keys.
        inputValueFingerprints.forEach((name, fingerprint) -> {
            hasher.putString(name);
            fingerprint.appendToHashBuilder(hasher);
        });
        inputFileFingerprints.forEach((name, fingerprint) -> {
            hasher.putString(name);
            // Only the combined hash of the file collection is added here, not the individual file
            // hashes.
            hasher.putHash(fingerprint.getHash());
        });
        // Output contents are not hashed, but their property names are. Adding or renaming an
        // output property therefore changes the key.
        propertyNames.forEach(hasher::putString);
        systemPropertyFingerprints.forEach((systemPropertyName, fingerprint) -> {
            hasher.putString(systemPropertyName);
            fingerprint.appendToHashBuilder(hasher);
        });

        // If any appended part reported a failure reason to the builder, the result is uncacheable
        // with that reason. The key becomes null whenever the builder yields no hash.
        Cacheability cacheability = hasher.failureReason()
            .map(Cacheability::failure)
            .orElseGet(Cacheability::cacheable);
        HashCode cacheKey = hasher.hash().orElse(null);

        // Merges input values and filtered system properties into one map for the details. The
        // Guava builder rejects a duplicate key at build time, so a system property with the same
        // name as an input value makes this throw.
        ImmutableSortedMap<String, PropertyFingerprint> allPropertyFingerprints = ImmutableSortedMap.<String, PropertyFingerprint>naturalOrder()
            .putAll(inputValueFingerprints)
            .putAll(systemPropertyFingerprints)
            .build();

        return new CacheKeyDetails(
            cacheability, cacheKey, implementationFingerprint, allPropertyFingerprints, inputFileFingerprints, propertyNames,
            properties.execution()
        );
    }

    /**
     * Leaves out a system property only when its name equals an ignored key exactly. There is no
     * prefix or pattern matching. For example, ignoring "user.home" does not drop "user.home.dir".
     */
    private static ImmutableSortedMap<String, PropertyFingerprint> collectFilteredSystemProperties(TaskExecutionProperties properties, DevelocityProjectConfiguration develocityProjectConfiguration) {
        PropertyFingerprinter fingerprinter = new PropertyFingerprinter(properties);
        List<String> ignoredKeys = develocityProjectConfiguration.getNormalization().getSystemProperties().getIgnoredKeys();
        return properties
            .systemProperties()
            .stream()
            .filter(p -> ignoredKeys.stream().noneMatch(i -> p.name().equals(i)))
            .collect(ImmutableSortedMap.toImmutableSortedMap(Ordering.natural(), TaskExecutionProperties.NamedProperty::name, fingerprinter::fingerprintSystemProperty));
    }

    /**
     * Each value is fingerprinted together with its property name. The Guava collector throws
     * IllegalArgumentException if two input values share a name.
     */
    private static ImmutableSortedMap<String, PropertyFingerprint> collectInputValues(TaskExecutionProperties properties) {
        PropertyFingerprinter fingerprinter = new PropertyFingerprinter(properties);
        return properties
            .inputValues()
            .stream()
            .collect(ImmutableSortedMap.toImmutableSortedMap(
                Ordering.natural(),
                TaskExecutionProperties.NamedProperty::name,
                inputValue -> fingerprinter.fingerprintProperty(inputValue.name(), inputValue.value()))
            );
    }

    private ImmutableSortedMap<String, CurrentFileCollectionFingerprint> collectInputFileFingerprints(TaskExecutionProperties properties) {
        return properties
            .inputFiles()
            .stream()
            .collect(ImmutableSortedMap.toImmutableSortedMap(
                Ordering.natural(),
                TaskExecutionProperties.NamedProperty::name,
                this::fingerprintInputFile)
            );
    }

    /**
     * Snapshots each file of the property with the property's own normalization and file type
     * filters. The snapshots are combined into one composite root and fingerprinted with the
     * strategy for the property's policy.
     */
    private CurrentFileCollectionFingerprint fingerprintInputFile(TaskExecutionProperties.InputFileProperty inputFileProperty) {
        ImmutableList<FileSystemSnapshot> roots = inputFileProperty.files().stream()
            .map(file -> fileSystemSnapshotter.snapshot(file, inputFileProperty.normalizationFilter(), inputFileProperty.fileTypeFilter()))
            .map(snapshot -> {
                // Under the IGNORE policy a missing root is turned into an empty snapshot. For
                // example, a property listing a.jar and an absent b.jar then fingerprints like
                // a.jar alone. Under any other policy, the missing entry is passed on to the
                // strategy.
                if (snapshot.getType() == FileType.Missing && isMissingFileIgnored(inputFileProperty)) {
                    return FileSystemSnapshot.EMPTY;
                } else {
                    return snapshot;
                }
            }).collect(ImmutableList.toImmutableList());
        FingerprintingStrategy fingerprintingStrategy = fingerprinterRegistry.getStrategy(inputFileProperty.fingerprintPolicy());
        return DefaultCurrentFileCollectionFingerprint.from(CompositeFileSystemSnapshot.of(roots), fingerprintingStrategy, null);
    }

    private static boolean isMissingFileIgnored(TaskExecutionProperties.InputFileProperty inputFileProperty) {
        return inputFileProperty.fingerprintPolicy().missingFileHandling == FingerprintPolicy.MissingFileHandling.IGNORE;
    }

    /**
     * Snapshots all outputs without filtering and reports a fixed result marker. The returned map
     * holds the outputs as they stand before the goal runs.
     */
    private SortedMap<String, ? extends FileSystemSnapshot> detectOverlappingOutputs(TaskExecutionProperties properties) {
        return buildOperationRunner.call(new CallableBuildOperation<SortedMap<String, ? extends FileSystemSnapshot>>() {
            @Override
            public SortedMap<String, ? extends FileSystemSnapshot> call(BuildOperationContext context) {
                SortedMap<String, ? extends FileSystemSnapshot> map = snapshotAllOutputs(properties);
                context.setResult(DetectOverlappingOutputsResult.INSTANCE);
                return map;
            }

            @Override
            public BuildOperationDescriptor.Builder description() {
                return BuildOperationDescriptor.displayName(String.format("Detect overlapping outputs for %s", properties.execution()))
                    .details(new DetectOverlappingOutputsDetails(properties.execution()));
            }
        });
    }

    private SortedMap<String, ? extends FileSystemSnapshot> snapshotAllOutputs(TaskExecutionProperties properties) {
        return snapshotOutputsWithFilter(properties, filter);
    }

    /**
     * Builds one entry per output property, keyed by its name. A property without a file, or whose
     * snapshot the filter removed, maps to an empty snapshot, so every output property always has
     * an entry.
     */
    private SortedMap<String, FileSystemSnapshot> snapshotOutputsWithFilter(TaskExecutionProperties properties, SnapshottingFilter filter) {
        return properties
            .outputFiles()
            .stream()
            .collect(ImmutableSortedMap.toImmutableSortedMap(
                Ordering.natural(),
                TaskExecutionProperties.NamedProperty::name,
                outputFile -> snapshotOutputFile(outputFile, filter).map(snapshot -> (FileSystemSnapshot) snapshot).orElse(FileSystemSnapshot.EMPTY))
            );
    }

    private Optional<FileSystemLocationSnapshot> snapshotOutputFile(
        TaskExecutionProperties.OutputFileProperty property,
        SnapshottingFilter filter
    ) {
        // A property with no file yields no snapshot, and the caller records it as empty.
        File file = property.file();
        if (file == null) {
            return Optional.empty();
        }
        return FileSystemSnapshotFilter.filterSnapshot(filter, fileSystemSnapshotter.snapshotLocation(file));
    }

    /**
     * Collects the names of the output properties only. Input property names are not part of this
     * set.
     */
    private static ImmutableSortedSet<String> collectPropertyNames(TaskExecutionProperties properties) {
        return properties
            .outputFiles()
            .stream()
            .map(TaskExecutionProperties.NamedProperty::name)
            .collect(ImmutableSortedSet.toImmutableSortedSet(Ordering.natural()));
    }

    /**
     * Meant to run after the goal, with the CalculatedInputs produced by calculateInputs for the
     * same properties. Its pre-existing outputs are the baseline for detecting changes.
     */
    public OutputSnapshots snapshotOutputs(
        TaskExecutionProperties properties,
        CalculatedInputs inputs
    ) {
        return buildOperationRunner.call(new CallableBuildOperation<OutputSnapshots>() {
            @Override
            public OutputSnapshots call(BuildOperationContext context) {
                // A new filter is built on each call because the filter accumulates changed paths
                // while snapshotting.
                OverlappingOutputFilter outputFilter = new OverlappingOutputFilter(inputs.preExistingOutputs());
                SortedMap<String, FileSystemSnapshot> outputs = snapshotOutputsWithFilter(properties, outputFilter);
                Set<String> changedPaths = outputFilter.getChangedPaths();

                // Must come after snapshotOutputsWithFilter, since changedPaths is filled only
                // while the filter's predicates run during snapshotting.
                Cacheability outputsCacheability = validateOutputs(properties, changedPaths);

                context.setResult(new SnapshotOutputsResult(changedPaths));
                return new OutputSnapshots(outputs, outputsCacheability);
            }

            @Override
            public BuildOperationDescriptor.Builder description() {
                return BuildOperationDescriptor.displayName(String.format("Snapshot outputs for %s", properties.execution()))
                    .details(new SnapshotOutputsDetails(properties.execution()));
            }
        });
    }

    /**
     * Any modified pre-existing file is an immediate failure. Otherwise each condition that holds
     * becomes a failure named by its key, and all are combined. With no conditions, the reduction
     * returns cacheable.
     */
    private static Cacheability validateOutputs(TaskExecutionProperties properties, Set<String> inplaceModifications) {
        if (!inplaceModifications.isEmpty()) {
            return Cacheability.failure("pre-existing files were modified. Cacheable goals may only create new files.");
        }
        return properties
            .conditions()
            .entrySet()
            .stream()
            .map(CacheKeyCalculator::toFailure)
            .reduce(Cacheability.cacheable(), Cacheability::combine);
    }

    private static Cacheability toFailure(Map.Entry<String, BooleanSupplier> condition) {
        // A condition that evaluates to true is a reason not to cache, and its key becomes the
        // failure message.
        if (condition.getValue().getAsBoolean()) {
            return Cacheability.failure(condition.getKey());
        } else {
            return Cacheability.cacheable();
        }
    }

    /**
     * Reporting isEmpty as true marks this filter as one that removes nothing. Both predicates
     * accept every entry.
     */
    private static class AcceptAllFilter implements SnapshottingFilter {
        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public FileSystemSnapshotPredicate getAsSnapshotPredicate() {
            return (path, relativePath) -> true;
        }

        public DirectoryWalkerPredicate getAsDirectoryWalkerPredicate() {
            return (path, name, isDirectory, relativePath) -> true;
        }

    }

    /**
     * Excludes output files that already existed before the goal ran from the snapshot,
     * and records the paths of those pre-existing files whose content has changed.
     */
    private class OverlappingOutputFilter implements SnapshottingFilter {

        /**
         * Holds all pre-existing output snapshots from every output property, merged into one
         * composite and indexed by absolute path.
         */
        private final Map<String, FileSystemLocationSnapshot> preExistingOutputs;
        /**
         * Insertion order is kept and duplicates are dropped, so a path that both predicates see
         * is recorded only once.
         */
        private final Set<String> changedPaths = new LinkedHashSet<>();

        private OverlappingOutputFilter(Map<String, ? extends FileSystemSnapshot> preExistingOutputSnapshots) {
            this.preExistingOutputs = SnapshotUtil.indexByAbsolutePath(CompositeFileSystemSnapshot.of(ImmutableList.copyOf(preExistingOutputSnapshots.values())));
        }

        Set<String> getChangedPaths() {
            return changedPaths;
        }

        @Override
        public boolean isEmpty() {
            // Returning false makes snapshotting apply this filter rather than skip it.
            return false;
        }

        @Override
        public FileSystemSnapshotPredicate getAsSnapshotPredicate() {
            // Directories and other non-regular entries are always kept. A regular file that
            // already existed is left out of the snapshot. For example, if a.txt had hash H1
            // before and H2 now, it is dropped and its path recorded. A new b.txt is kept.
            return (path, relativePath) -> {
                if (path.getType() != FileType.RegularFile) {
                    return true;
                }
                FileSystemLocationSnapshot preExistingLocationSnapshot = preExistingOutputs.get(path.getAbsolutePath());
                // A pre-existing entry of type Missing counts as absent, so a file created at that
                // path is treated as a new output.
                if (preExistingLocationSnapshot != null && preExistingLocationSnapshot.getType() != FileType.Missing) {
                    if (!path.getHash().equals(preExistingLocationSnapshot.getHash())) {
                        changedPaths.add(path.getAbsolutePath());
                    }
                    return false;
                } else {
                    return true;
                }
            };
        }

        public DirectoryWalkerPredicate getAsDirectoryWalkerPredicate() {
            // Applies the same rule while walking directories, where only a path is available.
            // Directories are always walked into.
            return (physicalPath, name, isDirectory, relativePath) -> {
                if (isDirectory) {
                    return true;
                }
                FileSystemLocationSnapshot preExistingLocationSnapshot = preExistingOutputs.get(physicalPath.toString());
                if (preExistingLocationSnapshot != null && preExistingLocationSnapshot.getType() != FileType.Missing) {
                    // Snapshots the file on disk to get its current hash for comparing against the
                    // earlier snapshot.
                    if (!preExistingLocationSnapshot.getHash().equals(fileSystemSnapshotter.snapshotFile(physicalPath.toFile()).getHash())) {
                        changedPaths.add(physicalPath.toFile().getAbsolutePath());
                    }
                    return false;
                } else {
                    return true;
                }
            };
        }
    }
}
