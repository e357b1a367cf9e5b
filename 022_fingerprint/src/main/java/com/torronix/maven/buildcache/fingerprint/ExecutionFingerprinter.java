/*
 * Fingerprints a goal execution in two calls to decide whether, and under which key, its results
 * can be cached. fingerprintExecution hashes the implementation, input property values, input file
 * fingerprints and output property names into a key, and it also snapshots whatever already sits
 * in the declared outputs. Each of these steps runs as a named operation through
 * buildOperationRunner. fingerprintAfterExecution must receive the PreExecutionMojoFingerprint
 * from the first call. It feeds those earlier snapshots into InplaceModificationDetector and
 * snapshots the outputs again, dropping regular files that existed before. The execution is marked
 * not cacheable if a pre-existing file changed or a caching-disabled condition holds.
 */
package com.torronix.maven.buildcache.fingerprint;

import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableList;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableSortedMap;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableSortedSet;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.Ordering;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.a.c.b.b_2;

import com.torronix.maven.buildcache.internal.fingerprint.operations.CalculateCacheKeyDetails;
import com.torronix.maven.buildcache.internal.fingerprint.operations.CalculateCacheKeyResult;
import com.torronix.maven.buildcache.internal.fingerprint.operations.DetectOverlappingOutputsDetails;
import com.torronix.maven.buildcache.internal.fingerprint.operations.DetectOverlappingOutputsResult;
import com.torronix.maven.buildcache.internal.fingerprint.operations.SnapshotOutputsDetails;
import com.torronix.maven.buildcache.internal.fingerprint.operations.SnapshotOutputsResult;
import com.torronix.maven.buildcache.internal.model.Cacheability;
import com.torronix.maven.buildcache.internal.model.CacheKeyResult;
import com.torronix.maven.buildcache.internal.model.ExecutionProperties;
import com.torronix.maven.buildcache.internal.model.FingerprintingStrategyId;
import com.torronix.maven.buildcache.internal.model.ImplementationFingerprint;
import com.torronix.maven.buildcache.internal.snapshot.FileSystemSnapshotter;

public class ExecutionFingerprinter {

    private final ClassloaderSnapshotter classloaderSnapshotter;
    private final FileSystemSnapshotter fileSystemSnapshotter;
    private final FingerprinterRegistry fingerprinterRegistry;
    private final org.a.c.e.j buildOperationRunner;

    @Inject
    public ExecutionFingerprinter(
        ClassloaderSnapshotter classloaderSnapshotter,
        FileSystemSnapshotter fileSystemSnapshotter,
        FingerprinterRegistry fingerprinterRegistry,
        org.a.c.e.j buildOperationRunner
    ) {
        this.classloaderSnapshotter = classloaderSnapshotter;
        this.fileSystemSnapshotter = fileSystemSnapshotter;
        this.fingerprinterRegistry = fingerprinterRegistry;
        this.buildOperationRunner = buildOperationRunner;
    }

    /**
     * The key is computed first, then the outputs are snapshotted. That snapshot is the baseline
     * fingerprintAfterExecution later reads through getPreExistingOutputs.
     */
    public PreExecutionMojoFingerprint fingerprintExecution(ExecutionProperties properties) {
        CacheKeyResult cacheKey = calculateCacheKey(properties);
        SortedMap<String, org.a.c.b.a_2> preExistingOutputs = detectOverlappingOutputs(properties);
        return new PreExecutionMojoFingerprint(cacheKey, preExistingOutputs);
    }

    /**
     * Wraps computeCacheKey in an operation. b(context) computes the key and reports it as a
     * CalculateCacheKeyResult. a() supplies the descriptor named "Calculate cache key for
     * <execution>" with CalculateCacheKeyDetails. The two other operations below follow the same
     * pattern.
     */
    private CacheKeyResult calculateCacheKey(ExecutionProperties properties) {
        return buildOperationRunner.a(new org.a.c.e.n<CacheKeyResult>() {

            @Override
            public CacheKeyResult b(org.a.c.e.b context) {
                CacheKeyResult key = computeCacheKey(properties);
                context.a(new CalculateCacheKeyResult(key));
                return key;
            }

            @Override
            public org.a.c.e.c.a a() {
                return org.a.c.e.c.a(String.format("Calculate cache key for %s", properties.getExecution()))
                    .a(new CalculateCacheKeyDetails(properties.getExecution()));
            }
        });
    }

    /**
     * The hasher receives, in this order: the implementation fingerprint; each input property name
     * followed by its value; each input file property name followed by its fingerprint's a(); then
     * the output property names. All three collections are sorted by name, so declaration order
     * does not change the key, but renaming a property does. Only output names are hashed, never
     * output contents.
     */
    private CacheKeyResult computeCacheKey(ExecutionProperties properties) {
        ImplementationFingerprint implementationFingerprint = classloaderSnapshotter.snapshot(properties.getImplementation());
        ImmutableSortedMap<String, org.a.c.c.e> inputFingerprints = fingerprintInputProperties(properties);
        ImmutableSortedMap<String, org.a.c.b.a_2> inputFileFingerprints = fingerprintInputFiles(properties);
        ImmutableSortedSet<String> outputPropertyNames = outputPropertyNames(properties);

        org.a.c.c.f hasher = org.a.c.c.g.a();
        implementationFingerprint.appendToHasher(hasher);
        inputFingerprints.forEach((key, value) -> {
            hasher.a(key);
            value.appendToHasher(hasher);
        });
        inputFileFingerprints.forEach((key, value) -> {
            hasher.a(key);
            hasher.a(value.a());
        });
        outputPropertyNames.forEach(hasher::a);
        // Both lines branch on hasher.b(). When it is true, the result is cacheable and carries
        // hasher.d() as key. When it is false, hasher.c() becomes the not-cacheable reason and the
        // key is null.
        Cacheability cacheability = hasher.b() ? Cacheability.cacheable() : Cacheability.notCacheable(hasher.c());
        org.a.c.c.c cacheKey = hasher.b() ? hasher.d() : null;
        return new CacheKeyResult(
            cacheability,
            cacheKey,
            implementationFingerprint,
            inputFingerprints,
            inputFileFingerprints,
            outputPropertyNames,
            properties.getExecution()
        );
    }

    /**
     * One PropertyFingerprinter, built from the whole properties object, serves every input
     * property. Two properties with the same name make toImmutableSortedMap throw
     * IllegalArgumentException.
     */
    private ImmutableSortedMap<String, org.a.c.c.e> fingerprintInputProperties(ExecutionProperties properties) {
        PropertyFingerprinter propertyFingerprinter = new PropertyFingerprinter(properties);
        return properties.getInputProperties()
            .stream()
            .collect(ImmutableSortedMap.toImmutableSortedMap(
                Ordering.natural(),
                ExecutionProperties.PropertyName::getName,
                property ->
                    propertyFingerprinter.fingerprint(property.getName(), property.getValue())));
    }

    private ImmutableSortedMap<String, org.a.c.b.a_2> fingerprintInputFiles(ExecutionProperties properties) {
        return properties.getInputFileProperties()
            .stream()
            .collect(ImmutableSortedMap.toImmutableSortedMap(
                Ordering.natural(),
                ExecutionProperties.PropertyName::getName,
                this::fingerprintInputFile));
    }

    /**
     * Each declared root is snapshotted with the property's includes and excludes. The strategy
     * the registry maps to the property's fingerprinter id combines all those snapshots into one
     * fingerprint. An id absent from the registry yields null from fingerprinterFor.
     */
    private org.a.c.b.a_2 fingerprintInputFile(ExecutionProperties.InputFileProperty inputFileProperty) {
        ImmutableList<org.a.c.g.i> snapshots =
            inputFileProperty.getFiles()
                .stream()
                .map(root -> fileSystemSnapshotter.snapshot(root, inputFileProperty.getIncludes(), inputFileProperty.getExcludes()))
                .collect(ImmutableList.toImmutableList());
        org.a.c.b.e fingerprinter = fingerprinterRegistry.fingerprinterFor(inputFileProperty.getFingerprinterId());
        return org.a.c.b.b.c.a(snapshots, fingerprinter);
    }

    /**
     * Follows the same operation pattern as calculateCacheKey, reporting the shared
     * DetectOverlappingOutputsResult.INSTANCE; the result is every output property's current
     * fingerprint.
     */
    private SortedMap<String, org.a.c.b.a_2> detectOverlappingOutputs(ExecutionProperties properties) {
        return buildOperationRunner.a(new org.a.c.e.n<SortedMap<String, org.a.c.b.a_2>>() {
            @Override
            public SortedMap<String, org.a.c.b.a_2> b(org.a.c.e.b context) {
                SortedMap<String, org.a.c.b.a_2> existingOutputs = snapshotExistingOutputs(properties);
                context.a(DetectOverlappingOutputsResult.INSTANCE);
                return existingOutputs;
            }

            @Override
            public org.a.c.e.c.a a() {
                return org.a.c.e.c.a(String.format("Detect overlapping outputs for %s", properties.getExecution()))
                    .a(new DetectOverlappingOutputsDetails(properties.getExecution()));
            }
        });
    }

    private SortedMap<String, org.a.c.b.a_2> snapshotExistingOutputs(ExecutionProperties properties) {
        // A predicate that accepts everything keeps all snapshot entries, so nothing present in
        // the outputs at this point is filtered out.
        return snapshotOutputs(properties, location -> true);
    }

    /**
     * Shared by the first and second output snapshots, which differ only in the filter. Keys are
     * output property names in natural order.
     */
    private SortedMap<String, org.a.c.b.a_2> snapshotOutputs(
        ExecutionProperties properties,
        Predicate<org.a.c.g.g> filter
    ) {
        return properties.getOutputFileProperties()
            .stream()
            .collect(ImmutableSortedMap.toImmutableSortedMap(
                Ordering.natural(),
                ExecutionProperties.PropertyName::getName,
                property -> snapshotOutputFile(property, filter)
            ));
    }

    private org.a.c.b.a_2 snapshotOutputFile(
        ExecutionProperties.OutputFileProperty property,
        Predicate<org.a.c.g.g> filter
    ) {
        // Every output property uses the OUTPUT strategy. A property with no file gets that
        // strategy's c() instead of a snapshot.
        org.a.c.b.e fingerprintingStrategy = fingerprinterRegistry.fingerprinterFor(FingerprintingStrategyId.OUTPUT);
        File file = property.getFile();
        if (file == null) {
            return fingerprintingStrategy.c();
        } else {
            // The filter sees each snapshot entry on its own; the path argument is ignored.
            org.a.c.g.i snapshot = org.a.c.g.a.c.a(
                (fileSnapshot, path) -> filter.test(fileSnapshot),
                fileSystemSnapshotter.snapshot(file));
            return org.a.c.b.b.c.a(ImmutableList.of(snapshot), fingerprintingStrategy);
        }
    }

    private ImmutableSortedSet<String> outputPropertyNames(ExecutionProperties properties) {
        return properties.getOutputFileProperties()
            .stream()
            .map(ExecutionProperties.PropertyName::getName)
            .collect(ImmutableSortedSet.toImmutableSortedSet(Ordering.natural()));
    }

    /**
     * The pre-existing map must exist before the detector is built. The modification set is read
     * only after snapshotOutputsWithDetector, because test() is the only place that adds to it and
     * is reached through the filter passed to that step.
     */
    public PostExecutionMojoFingerprint fingerprintAfterExecution(ExecutionProperties properties, PreExecutionMojoFingerprint preExecutionMojoFingerprint) {
        Map<String, org.a.c.c.c> preExistingFiles = preExistingOutputFiles(preExecutionMojoFingerprint);
        InplaceModificationDetector filter = new InplaceModificationDetector(preExistingFiles);
        Map<String, org.a.c.b.a_2> newOutputs = snapshotOutputsWithDetector(properties, filter);
        Set<String> inplaceModifications = filter.getInplaceModifications();
        Cacheability cacheability = determineCacheability(properties, inplaceModifications);
        return new PostExecutionMojoFingerprint(preExecutionMojoFingerprint, newOutputs, cacheability);
    }

    /**
     * Any in-place modification wins outright with a fixed reason, and the conditions are not
     * evaluated. Otherwise every caching-disabled condition's supplier is called and the results
     * are folded with combine, starting from cacheable. With no conditions the result stays
     * cacheable.
     */
    private Cacheability determineCacheability(
        ExecutionProperties properties,
        Set<String> inplaceModifications
    ) {
        if (!inplaceModifications.isEmpty()) {
            return Cacheability.notCacheable(
                "pre-existing files were modified. Cacheable goals may only create new files.");
        }
        return properties.getCachingDisabledConditions().entrySet().stream()
            .map(this::cacheabilityForCondition)
            .reduce(Cacheability.cacheable(), Cacheability::combine);
    }

    /**
     * A supplier returning true turns its map key into the not-cacheable reason.
     */
    private Cacheability cacheabilityForCondition(Map.Entry<String, Supplier<Boolean>> condition) {
        if (condition.getValue().get()) {
            return Cacheability.notCacheable(condition.getKey());
        } else {
            return Cacheability.cacheable();
        }
    }

    private Map<String, org.a.c.b.a_2> snapshotOutputsWithDetector(
        ExecutionProperties properties,
        InplaceModificationDetector filter
    ) {
        return buildOperationRunner.a(new org.a.c.e.n<Map<String, org.a.c.b.a_2>>() {
            @Override
            public Map<String, org.a.c.b.a_2> b(org.a.c.e.b context) {
                SortedMap<String, org.a.c.b.a_2> outputs = snapshotOutputs(properties, filter);
                context.a(SnapshotOutputsResult.INSTANCE);
                return outputs;
            }

            @Override
            public org.a.c.e.c.a a() {
                return org.a.c.e.c.a(String.format("Snapshot outputs for %s", properties.getExecution()))
                    .a(new SnapshotOutputsDetails(properties.getExecution()));
            }
        });
    }

    /**
     * Flattens the values of c() across every pre-existing output fingerprint into one map. Each
     * entry is keyed by its a() and valued by its b(), which is the form
     * InplaceModificationDetector looks up. A key seen twice is merged by mergeOutputHash.
     */
    private Map<String, org.a.c.c.c> preExistingOutputFiles(PreExecutionMojoFingerprint preExecutionMojoFingerprint) {
        return preExecutionMojoFingerprint.getPreExistingOutputs().values()
            .stream()
            .map(b_2::c)
            .map(Map::values)
            .flatMap(Collection::stream)
            .collect(Collectors.toMap(
                org.a.c.b.c::a,
                org.a.c.b.c::b,
                this::mergeOutputHash));
    }

    /**
     * Example: two entries with key k and equal values collapse to one. With different values this
     * throws IllegalStateException, which nothing in fingerprintAfterExecution catches.
     */
    private org.a.c.c.c mergeOutputHash(
        org.a.c.c.c oldValue,
        org.a.c.c.c newValue
    ) {
        if (oldValue.equals(newValue)) {
            return oldValue;
        } else {
            throw new IllegalStateException(
                "Inconsistent output hashes found.");
        }
    }

    /**
     * Accepts only regular files that did not exist before the execution and records
     * pre-existing files whose content has changed.
     */
    private static class InplaceModificationDetector implements Predicate<org.a.c.g.g> {

        private final Map<String, org.a.c.c.c> preExistingFiles;
        /**
         * Insertion order keeps reported modifications in the order they were tested; a key tested
         * twice is recorded once.
         */
        private final Set<String> inplaceModifications = new LinkedHashSet<>();

        public InplaceModificationDetector(Map<String, org.a.c.c.c> preExistingFiles) {
            this.preExistingFiles = preExistingFiles;
        }

        /**
         * Trace: a location whose e() is not RegularFile is kept, and a regular file with no
         * pre-existing entry is kept as new output. A regular file with an entry is dropped from
         * the new outputs, and it is added to inplaceModifications only when its d() differs from
         * the stored value. An unchanged pre-existing file is thus dropped without making the
         * execution uncacheable.
         */
        @Override
        public boolean test(org.a.c.g.g location) {
            if (location.e() != org.a.c.a.d.RegularFile) {
                return true;
            }
            org.a.c.c.c hashCode = preExistingFiles.get(location.a());
            if (hashCode == null) {
                return true;
            }
            if (!location.d().equals(hashCode)) {
                inplaceModifications.add(location.a());
            }
            return false;
        }

        public Set<String> getInplaceModifications() {
            return inplaceModifications;
        }
    }
}
