/*
 * Builds the cache key for a goal execution and snapshots its outputs around the run. Before the
 * mojo runs, captureOutputsState hashes the implementation fingerprint, the input properties, the
 * input files and the output property names into a CacheKey. It then snapshots every declared
 * output as it exists beforehand, and both steps run as build operations. After the run,
 * captureExecutionOutputs snapshots the outputs again, filters out files that were already
 * present, and records those whose content changed, which makes the result non-cacheable. The
 * PreExecutionMojoState returned by the first call must be passed to the second.
 */
package com.torronix.maven.buildcache.fingerprint;

import com.torronix.maven.buildcache.fingerprint.operations.CacheKeyEvent;
import com.torronix.maven.buildcache.fingerprint.operations.CalculateCacheKeyDescriptor;
import com.torronix.maven.buildcache.fingerprint.operations.DetectOverlapsDescriptor;
import com.torronix.maven.buildcache.fingerprint.operations.OutputsSnapshotEvent;
import com.torronix.maven.buildcache.fingerprint.operations.OverlapEvents;
import com.torronix.maven.buildcache.fingerprint.operations.SnapshotOutputsDescriptor;
import com.torronix.maven.buildcache.state.CacheKey;
import com.torronix.maven.buildcache.state.CacheabilityVerdict;
import com.torronix.maven.buildcache.state.GoalCacheConfig;
import com.torronix.maven.buildcache.state.HashBuilder;
import com.torronix.maven.buildcache.state.ImplementationFingerprint;
import com.torronix.maven.buildcache.state.InputFingerprint;
import com.torronix.maven.buildcache.state.Normalization;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableList;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableSortedMap;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableSortedSet;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.Ordering;
import com.torronix.maven.snapshot.FileSystemSnapshotter;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.inject.Inject;

import org.shared.core.file.FileType;
import org.shared.core.fingerprint.FileCollectionFingerprint;
import org.shared.core.fingerprint.FingerprintingStrategy;
import org.shared.core.fingerprint.impl.DefaultFileCollectionFingerprint;
import org.shared.core.hash.HashCode;
import org.shared.core.operations.BuildOperationContext;
import org.shared.core.operations.BuildOperationDescriptor;
import org.shared.core.operations.BuildOperationRunner;
import org.shared.core.operations.CallableBuildOperation;
import org.shared.core.snapshot.CompositeFileSystemSnapshot;
import org.shared.core.snapshot.FileSystemSnapshot;
import org.shared.core.snapshot.Job;
import org.shared.core.snapshot.SnapshotUtil;
import org.shared.core.snapshot.filter.SnapshotFilters;

public class MojoCacheKeyCalculator {

    private final ImplementationFingerprinter classloaderSnapshotter;
    private final FileSystemSnapshotter fileSystemSnapshotter;
    private final FingerprintStrategyFactory fingerprinterRegistry;
    private final BuildOperationRunner buildOperationRunner;

    @Inject
    public MojoCacheKeyCalculator(
            ImplementationFingerprinter classloaderSnapshotter,
            FileSystemSnapshotter fileSystemSnapshotter,
            FingerprintStrategyFactory fingerprinterRegistry,
            BuildOperationRunner buildOperationRunner
    ) {
        this.classloaderSnapshotter = classloaderSnapshotter;
        this.fileSystemSnapshotter = fileSystemSnapshotter;
        this.fingerprinterRegistry = fingerprinterRegistry;
        this.buildOperationRunner = buildOperationRunner;
    }

    /**
     * Computes a fingerprint of the mojo's implementation and its parameters as well as pre-execution snapshots
     * of its output files. This fingerprint is used as a cache key.
     */
    public PreExecutionMojoState captureOutputsState(final GoalCacheConfig properties) {
        // The key is computed before the pre-existing outputs are snapshotted. Both steps must
        // happen before the mojo executes so that the later overlap check compares against the
        // state before the run.
        CacheKey cacheKey = calculateCacheKey(properties);
        SortedMap<String, ? extends FileSystemSnapshot> preExistingOutputSnapshots = snapshotPreExistingOutputs(properties);
        return new PreExecutionMojoState(cacheKey, preExistingOutputSnapshots);
    }

    private CacheKey calculateCacheKey(final GoalCacheConfig properties) {
        // Wrapped in a build operation whose descriptor names the goal execution.
        return buildOperationRunner.call(new CallableBuildOperation<CacheKey>() {
            @Override
            public BuildOperationDescriptor.Builder description() {
                return BuildOperationDescriptor.displayName(String.format("Calculate cache key for %s", properties.getGoalExecution()))
                        .details(new CalculateCacheKeyDescriptor(properties.getGoalExecution()));
            }

            @Override
            public CacheKey call(BuildOperationContext context) {
                CacheKey cacheKey = computeCacheKey(properties);
                // Records the key as the build operation's result before returning it to the
                // caller.
                context.setResult(new CacheKeyEvent(cacheKey));
                return cacheKey;
            }
        });
    }

    private CacheKey computeCacheKey(GoalCacheConfig properties) {
        // The mojo class comes from the config, and the files of its class loader feed the
        // implementation fingerprint.
        ImplementationFingerprint implementationFingerprint = classloaderSnapshotter.fingerprintMojoType(properties.getMojoClass());
        ImmutableSortedMap<String, InputFingerprint> inputProperties = fingerprintInputProperties(properties);
        ImmutableSortedMap<String, FileCollectionFingerprint> inputFiles = fingerprintInputFiles(properties);
        ImmutableSortedSet<String> outputs = outputPropertyNames(properties);
        // Hash order is fixed: implementation, then input properties, then input files, then
        // output names, with each map iterated in natural name order. Reordering these appends
        // changes every key computed afterwards.
        HashBuilder hashBuilder = HashBuilder.create();
        implementationFingerprint.appendToHashBuilder(hashBuilder);
        inputProperties.forEach((propertyName, propertyFingerprint) -> {
            // The property name is hashed before its value, so a value moved to a different
            // property produces a different key.
            hashBuilder.append(propertyName);
            propertyFingerprint.appendToHashBuilder(hashBuilder);
        });
        inputFiles.forEach((propertyName, propertyFingerprint) -> {
            hashBuilder.append(propertyName);
            hashBuilder.append(propertyFingerprint.getHash());
        });

        // Only output names are hashed, not output contents, so declaring or renaming an output
        // changes the key.
        outputs.forEach(hashBuilder::append);

        // If the builder met a non-cacheable value it reports the reason here; otherwise the
        // verdict is empty.
        CacheabilityVerdict cacheability = hashBuilder.nonCacheableReason()
                .map(CacheabilityVerdict::ofNonCacheable)
                .orElse(CacheabilityVerdict.empty());
        // When the builder yields no hash, the key's hash is stored as null alongside the verdict
        // computed above.
        HashCode cacheKey = hashBuilder.build().orElse(null);
        return new CacheKey(cacheability, cacheKey, implementationFingerprint, inputProperties, inputFiles, outputs, properties.getGoalExecution());
    }

    private static ImmutableSortedMap<String, InputFingerprint> fingerprintInputProperties(GoalCacheConfig properties) {
        // One PropertyFingerprinter built from the whole config fingerprints every input property.
        // The sorted map orders entries by name, and a duplicate name would make the collector
        // throw.
        PropertyFingerprinter propertyFingerprinter = new PropertyFingerprinter(properties);
        return properties.getInputProperties().stream()
                .collect(ImmutableSortedMap.toImmutableSortedMap(Ordering.natural(),
                        GoalCacheConfig.NamedProperty::getName,
                        property -> propertyFingerprinter.fingerprint(property.getName(), property.getValue())));
    }

    private ImmutableSortedMap<String, FileCollectionFingerprint> fingerprintInputFiles(GoalCacheConfig properties) {
        return properties.getInputFileProperties().stream()
                .collect(ImmutableSortedMap.toImmutableSortedMap(Ordering.natural(),
                        GoalCacheConfig.NamedProperty::getName,
                        this::fingerprintInputFileProperty));
    }

    private FileCollectionFingerprint fingerprintInputFileProperty(GoalCacheConfig.InputFileProperty inputFileProperty) {
        // Each root is snapshotted with the property's include and exclude patterns, and all roots
        // are combined into one composite snapshot before fingerprinting.
        ImmutableList<FileSystemSnapshot> propertySnapshots = inputFileProperty.getFiles().stream()
                .map(root -> fileSystemSnapshotter.snapshotWithFilters(root, inputFileProperty.getIncludes(), inputFileProperty.getExcludes()))
                .map(snapshot -> {
                    // A missing root is replaced with an empty snapshot when the normalizer
                    // ignores empty directories, so under that normalization an absent root adds
                    // no entry instead of a Missing entry.
                    if (snapshot.getType() == FileType.Missing && isIgnoredInput(inputFileProperty)) {
                        return FileSystemSnapshot.EMPTY;
                    } else {
                        return snapshot;
                    }
                })
                .collect(ImmutableList.toImmutableList());

        // The fingerprinting strategy is chosen per property from its own normalizer, so two
        // properties over the same files can hash differently.
        FingerprintingStrategy fingerprinter = fingerprinterRegistry.getStrategy(inputFileProperty.getNormalizer());
        return DefaultFileCollectionFingerprint.from(CompositeFileSystemSnapshot.of(propertySnapshots), fingerprinter, null);
    }

    private static boolean isIgnoredInput(GoalCacheConfig.InputFileProperty inputFileProperty) {
        return inputFileProperty.getNormalizer().emptyDirectoryHandling == Normalization.EmptyDirectoryHandling.IGNORE;
    }

    /**
     * Lists snapshots of output files before execution of the mojo. This is needed to remove entries from the output file fingerprint
     * when they are already contained in the pre-execution snapshot.
     */
    private SortedMap<String, ? extends FileSystemSnapshot> snapshotPreExistingOutputs(final GoalCacheConfig properties) {
        // Runs as a build operation named for overlap detection; the snapshot taken here becomes
        // the baseline that OverlapFilter later compares against.
        return buildOperationRunner.call(new CallableBuildOperation<SortedMap<String, ? extends FileSystemSnapshot>>() {
            @Override
            public BuildOperationDescriptor.Builder description() {
                return BuildOperationDescriptor.displayName(String.format("Detect overlapping outputs for %s", properties.getGoalExecution()))
                        .details(new DetectOverlapsDescriptor(properties.getGoalExecution()));
            }

            @Override
            public SortedMap<String, ? extends FileSystemSnapshot> call(BuildOperationContext context) {
                SortedMap<String, ? extends FileSystemSnapshot> preExistingOutputs = snapshotAllOutputs(properties);
                // The operation's result is a fixed marker; the snapshots themselves are returned
                // only to the caller.
                context.setResult(OverlapEvents.DETECTED);
                return preExistingOutputs;
            }
        });
    }

    private SortedMap<String, ? extends FileSystemSnapshot> snapshotAllOutputs(GoalCacheConfig properties) {
        // Accepts every entry, so the pre-execution snapshot includes all files already present in
        // each output location.
        return snapshotOutputs(properties, __ -> true);
    }

    private SortedMap<String, ? extends FileSystemSnapshot> snapshotOutputs(GoalCacheConfig properties, Predicate<Job> filter) {
        return properties.getOutputFileProperties().stream()
                .collect(ImmutableSortedMap.toImmutableSortedMap(Ordering.natural(),
                        GoalCacheConfig.NamedProperty::getName,
                        property -> snapshotOutputProperty(property, filter)));
    }

    private FileSystemSnapshot snapshotOutputProperty(GoalCacheConfig.OutputFileProperty fileOutput, Predicate<Job> filter) {
        java.io.File file = fileOutput.getFile();
        // An output property with no file gets an empty snapshot rather than failing.
        if (file == null) {
            return FileSystemSnapshot.EMPTY;
        } else {
            // The filter sees only the snapshot entry; the path argument is ignored.
            return SnapshotFilters.filter((fileSnapshot, path) -> filter.test(fileSnapshot), fileSystemSnapshotter.recomputeSnapshot(file));
        }
    }

    private static ImmutableSortedSet<String> outputPropertyNames(final GoalCacheConfig properties) {
        // Names are sorted so the key hash does not depend on the order in which outputs are
        // declared.
        return properties.getOutputFileProperties().stream()
                .map(GoalCacheConfig.NamedProperty::getName)
                .collect(ImmutableSortedSet.toImmutableSortedSet(Ordering.natural()));
    }

    /**
     * Computes a snapshot of this execution's outputs. Outputs overlapping pre-execution outputs are discarded.
     */
    public ExecutionOutputs captureExecutionOutputs(final GoalCacheConfig properties, final PreExecutionMojoState preExecutionMojoState) {
        // Runs as a build operation whose result reports the in-place modified paths, while the
        // caller receives the outputs and the verdict.
        return buildOperationRunner.call(new CallableBuildOperation<ExecutionOutputs>() {
            @Override
            public BuildOperationDescriptor.Builder description() {
                return BuildOperationDescriptor.displayName(String.format("Snapshot outputs for %s", properties.getGoalExecution()))
                        .details(new SnapshotOutputsDescriptor(properties.getGoalExecution()));
            }

            @Override
            public ExecutionOutputs call(BuildOperationContext context) {
                // The filter is stateful: snapshotting with it fills its set of modified paths, so
                // getModifiedPaths must be read only after snapshotOutputs returns.
                OverlapFilter filter = new OverlapFilter(preExecutionMojoState.getPreExistingOutputSnapshots());
                SortedMap<String, ? extends FileSystemSnapshot> postExecutionOutputs = snapshotOutputs(properties, filter);

                // track inplace modified paths
                Set<String> inplaceModifications = filter.getModifiedPaths();
                CacheabilityVerdict cacheability = determineCacheability(properties, inplaceModifications);

                context.setResult(new OutputsSnapshotEvent(inplaceModifications));
                return new ExecutionOutputs(postExecutionOutputs, cacheability);
            }
        });
    }

    private static CacheabilityVerdict determineCacheability(GoalCacheConfig properties, Set<String> inplaceModifications) {
        // Any in-place change to a pre-existing file makes the output non-cacheable, and in that
        // case the configured do-not-cache conditions are not checked.
        if (!inplaceModifications.isEmpty()) {
            return CacheabilityVerdict.ofNonCacheable("pre-existing files were modified. Cacheable goals may only create new files.");
        }
        // Otherwise every condition's supplier is evaluated, and the verdicts are folded with
        // CacheabilityVerdict.orElse, starting from the empty verdict.
        return properties.getDoNotCacheIfConditions().entrySet().stream()
                .map(MojoCacheKeyCalculator::conditionCacheability)
                .reduce(CacheabilityVerdict.empty(), CacheabilityVerdict::orElse);
    }

    private static CacheabilityVerdict conditionCacheability(Map.Entry<String, Supplier<Boolean>> condition) {
        // A condition whose supplier returns true yields a non-cacheable verdict whose reason is
        // the condition's key.
        if (condition.getValue().get()) {
            return CacheabilityVerdict.ofNonCacheable(condition.getKey());
        } else {
            return CacheabilityVerdict.empty();
        }
    }

    /**
     * Ignores any outputs overlapping preexisting outputs.
     * Collects modified paths from outputs that are overlapping to track modifications of preexisting files.
     */
    private static class OverlapFilter implements Predicate<Job> {
        /**
         * Holds every pre-existing entry across all output properties in one map indexed by
         * absolute path, so an overlap is found even when it came from a different output
         * property.
         */
        private final Map<String, Job> preExistingFiles;
        /**
         * Insertion order is kept so modified paths are reported in the order they were visited.
         */
        private final Set<String> modifiedPaths = new LinkedHashSet<>();

        private OverlapFilter(Map<String, ? extends FileSystemSnapshot> preExistingOutputSnapshots) {
            this.preExistingFiles = SnapshotUtil.index(CompositeFileSystemSnapshot.of(ImmutableList.copyOf(preExistingOutputSnapshots.values())));
        }

        @Override
        public boolean test(Job location) {
            return acceptLocation(location);
        }

        public boolean acceptLocation(Job location) {
            // Only regular files are checked, and directories and missing entries always pass.
            // Example: if output a.txt existed with hash H1 and now has H2, its path is recorded
            // and it is excluded. If H2 equals H1 it is excluded without being recorded. If it was
            // Missing before, it is kept as a new output.
            if (location.getType() == FileType.RegularFile) {
                Job preExistingFile = preExistingFiles.get(location.getAbsolutePath());
                if (preExistingFile != null && preExistingFile.getType() != FileType.Missing) {
                    // pre-existing file, ignore the output but track the change
                    if (!location.getHash().equals(preExistingFile.getHash())) {
                        modifiedPaths.add(location.getAbsolutePath());
                    }
                    return false;
                }
            }
            return true;
        }

        Set<String> getModifiedPaths() {
            return modifiedPaths;
        }
    }
}
