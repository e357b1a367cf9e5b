/*
 * Collects file inputs from a fingerprint traversal that calls back per property, per root within
 * it and per file within each root. Each root takes the type of the longest known root path
 * containing it, or ABSOLUTE when none does. Each file is keyed by a hash of its path relative to
 * that root, prefixed with the root type. TraversalState carries the current property and root
 * between callbacks, so preVisitProperty must precede preVisitRoot, which must precede visitFile.
 * getFileInputs merges the per-property maps afterwards.
 */
package com.torronix.maven.testdistribution.extension.testselection;

import com.torronix.annotations.Nullable;
import com.torronix.enterprise.testselection.common.model.api.v1.FileHash;
import com.torronix.enterprise.testselection.common.model.api.v1.FileInput;
import com.torronix.enterprise.testselection.common.model.api.v1.FilePathHash;
import com.torronix.enterprise.testselection.common.model.api.v1.InputType;
import com.torronix.enterprise.testselection.common.support.FilePaths;
import com.torronix.enterprise.testselection.common.support.HelpLink;
import com.torronix.enterprise.version.buildagent.BuildAgent;
import com.torronix.maven.common.fingerprint.normalization.NormalizationIdentifier;
import com.torronix.maven.common.fingerprint.visit.Fingerprints;
import com.torronix.maven.extension.internal.dep.org.apache.commons.lang3.tuple.Pair;
import com.torronix.scan.eventmodel.maven.fileref.MvnFileRefRootType_1;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FingerprintCollector implements Fingerprints.Visitor.PropertyVisitor, Fingerprints.Visitor.RootVisitor {

    private static final Logger LOGGER = LoggerFactory.getLogger(FingerprintCollector.class);

    private final FingerprintCollector.TraversalState state;

    /**
     * Known roots sorted longest path first, so the first match in resolveRoot is the most
     * specific one.
     */
    private final List<Pair<MvnFileRefRootType_1, String>> rootEntries;

    public FingerprintCollector(Map<MvnFileRefRootType_1, String> rootPaths) {
        this.state = new FingerprintCollector.TraversalState();
        this.rootEntries = sortRoots(rootPaths);
        LOGGER.trace("rootPaths = {}", rootPaths);
    }

    /**
     * Sort by descending length of root entry.
     */
    private static List<Pair<MvnFileRefRootType_1, String>> sortRoots(Map<MvnFileRefRootType_1, String> rootPaths) {
        // For example, roots "/p" and "/p/target" come out as "/p/target" then "/p", so
        // "/p/target/classes" resolves to the type of "/p/target".
        return rootPaths.entrySet().stream()
            .sorted(Comparator.comparing(e -> -e.getValue().length()))
            .map(Pair::of)
            .collect(Collectors.toList());
    }

    /**
     * Properties are sorted by NormalizationOrdering and merged with putAll, so when two
     * properties hold the same path hash, the one sorted later wins. For example, an ABSOLUTE_PATH
     * property overrides a CLASSPATH one because the reversed ordering puts ABSOLUTE_PATH last.
     * The sort reorders the shared list in place and keeps visit order for equal normalizations.
     */
    public Map<FilePathHash, FileInput> getFileInputs() {
        Map<FilePathHash, FileInput> result = new HashMap<>();
        // Merge the files of all properties in the order of their normalization.
        state.properties.sort(Comparator.comparing(PropertyEntry::getNormalization, NormalizationOrdering.INSTANCE));
        state.properties.forEach(property -> result.putAll(property.files));
        return Collections.unmodifiableMap(result);
    }

    private static final class TraversalState {

        private final List<FingerprintCollector.PropertyEntry> properties = new ArrayList<>();

        @Nullable
        private FingerprintCollector.PropertyEntry currentProperty;

        /**
         * Null if the current root is not below any of the known root paths
         */
        @Nullable
        private String currentRootPath;

        /**
         * The root type of the current root entry
         */
        @Nullable
        private MvnFileRefRootType_1 currentRootType;

    }

    private static final class PropertyEntry {

        private final String name;

        private final byte[] fingerprint;

        private final NormalizationIdentifier normalization;

        private final Map<FilePathHash, FileInput> files;

        PropertyEntry(String name,
                      byte[] fingerprint,
                      NormalizationIdentifier normalization) {
            this.files = new HashMap<>();
            this.name = name;
            this.fingerprint = fingerprint;
            this.normalization = normalization;
        }

        NormalizationIdentifier getNormalization() {
            return normalization;
        }

    }

    /**
     * Starts a new property and appends it at once, so its files map fills as later visitFile
     * calls arrive; it stays in the list after postVisitProperty.
     */
    @Override
    public void preVisitProperty(String name, byte[] fingerprint, NormalizationIdentifier normalizationIdentifier) {
        state.currentProperty = new FingerprintCollector.PropertyEntry(name, fingerprint, normalizationIdentifier);
        state.properties.add(state.currentProperty);
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("preVisitProperty: name = {}", state.currentProperty.name);
            LOGGER.trace("preVisitProperty: fingerprint = {}", Arrays.toString(state.currentProperty.fingerprint));
            LOGGER.trace("preVisitProperty: normalizationIdentifier = {}", state.currentProperty.normalization);
        }
    }

    @Override
    public void preVisitRoot(String absolutePath, String name) {
        resolveRoot(absolutePath);
        // ABSOLUTE means the root lies under no known root path; a property must already be set,
        // otherwise requireNonNull throws.
        if (state.currentRootType == MvnFileRefRootType_1.ABSOLUTE) {
            String propertyName = Objects.requireNonNull(state.currentProperty).name;
            LOGGER.warn(
                "Input file property '{}' contains root using absolute path normalization which may hinder the goal's cacheability: {} (see {})",
                propertyName,
                absolutePath,
                HelpLink.ABSOLUTE_PATHS.getHelpUrl(BuildAgent.MAVEN)
            );
        }
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("preVisitRoot: absolutePath = {}", absolutePath);
            LOGGER.trace("preVisitRoot: name = {}", name);
            LOGGER.trace("preVisitRoot: rootType = {}", state.currentRootType);
        }
    }

    /**
     * Sets both root fields together: a matching known root gives its type and path; otherwise the
     * type is ABSOLUTE with a null path, which computeHashPath reads as using the full path.
     */
    private void resolveRoot(String path) {
        Optional<Pair<MvnFileRefRootType_1, String>> root = rootEntries.stream()
            .filter(e -> isUnderRoot(path, e.getValue()))
            .findFirst();

        if (root.isPresent()) {
            state.currentRootType = root.get().getKey();
            state.currentRootPath = root.get().getValue();
        } else {
            state.currentRootType = MvnFileRefRootType_1.ABSOLUTE;
            state.currentRootPath = null;
        }
    }

    /**
     * A prefix alone is not enough; the match must end at a separator. Root "/a/b" covers "/a/b",
     * "/a/b/c" and "/a/b\c" but not "/a/bc".
     */
    private static boolean isUnderRoot(String path, String rootPath) {
        if (!path.startsWith(rootPath)) {
            return false;
        }
        if (path.length() == rootPath.length()) {
            return true;
        }
        char next = path.charAt(rootPath.length());
        return next == '/' || next == '\\';
    }

    /**
     * Keys the file by the hash of its root-relative path and files it under the current property;
     * a later file with the same hash in that property replaces the earlier one.
     */
    @Override
    public void visitFile(String absolutePath, String normalizedPath, String name, byte[] fingerprint) {
        String hashPath = computeHashPath(absolutePath);
        FilePathHash filePathHash = FilePathHash.hashOf(hashPath);
        FileInput fileInput = toFileInput(absolutePath, fingerprint);
        Objects.requireNonNull(state.currentProperty).files.put(filePathHash, fileInput);
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("visitFile: absolutePath = {}", absolutePath);
            LOGGER.trace("visitFile: name = {}", name);
            LOGGER.trace("visitFile: fingerprint = {}", Arrays.toString(fingerprint));
            LOGGER.trace("visitFile: hashPath = {}", hashPath);
        }
    }

    /**
     * Assumes the file lies under the root chosen in preVisitRoot: it cuts off the root path plus
     * one separator, so root "/p/target" and file "/p/target/classes/A.class" give
     * "classes/A.class", which is then joined to the root type name.
     */
    private String computeHashPath(String absolutePath) {
        MvnFileRefRootType_1 rootType = Objects.requireNonNull(state.currentRootType);
        String rootPath = state.currentRootPath;
        String relativePath = rootPath == null
            ? absolutePath
            : absolutePath.substring(rootPath.length() + 1);
        return FilePaths.join(rootType.toString(), FilePaths.normalize(relativePath));
    }

    /**
     * The input type is decided from the absolute file path alone, DEPENDENCY or otherwise SOURCE,
     * and the fingerprint bytes become the file hash.
     */
    private static FileInput toFileInput(String filePath, byte[] hash) {
        return FileInput.of(
            FilePaths.isDependency(filePath) ? InputType.DEPENDENCY : InputType.SOURCE,
            FileHash.of(hash)
        );
    }

    /**
     * Clearing the root makes a visitFile outside any root fail in computeHashPath instead of
     * reusing a stale root.
     */
    @Override
    public void postVisitRoot() {
        LOGGER.trace("postVisitRoot");
        state.currentRootType = null;
        state.currentRootPath = null;
    }

    @Override
    public void postVisitProperty() {
        LOGGER.trace("postVisitProperty");
        state.currentProperty = null;
    }

}
