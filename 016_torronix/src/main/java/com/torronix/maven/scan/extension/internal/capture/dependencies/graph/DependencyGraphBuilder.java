/*
 * Converts a resolved Maven dependency graph into ids held by a ComponentStore: identities for
 * artifact/version pairs, component records that list dependency-link ids, and failure ids grouped
 * by link and parent. buildGraph creates a GraphVisitor, which first indexes version-conflict
 * collection errors by node path and then walks the graph depth first. visitEnter stores a
 * component for each node that neither lost a conflict nor has resolution errors, and descends
 * only into those nodes. collectChildren records one dependency link for each child reported by
 * the VerboseNodeFilter. The ancestors stack, kept in step by visitEnter and visitLeave, supplies
 * the path used to match collection failures, and the visitor's maps end up in the GraphResult.
 */
package com.torronix.maven.scan.extension.internal.capture.dependencies.graph;

import com.torronix.enterprise.java.Checks;
import com.torronix.enterprise.java.util.StringUtil;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableListMultimap;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.Multimaps;
import com.torronix.nullability.Nullable;
import com.torronix.scan.eventmodel.maven.dependencies.MvnComponentIdentity_1_0;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;

import org.apache.maven.project.DependencyResolutionResult;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.artifact.ArtifactProperties;
import org.eclipse.aether.collection.UnsolvableVersionConflictException;
import org.eclipse.aether.graph.DependencyNode;
import org.eclipse.aether.graph.DependencyVisitor;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.util.artifact.ArtifactIdUtils;
import org.eclipse.aether.version.Version;
import org.eclipse.aether.version.VersionConstraint;
import org.eclipse.aether.version.VersionRange;

/**
 * Transforms the dependency graph of a DependencyResolutionResult into the Build Scan representation.
 * Visits the graph depth first and traverses nodes that did not lose a version conflict.
 */
final class DependencyGraphBuilder {
    /**
     * Receives every identity, component, dependency and failure record; the ids it returns are
     * what the result maps hold.
     */
    private final ComponentStore store;
    /**
     * Applied at most once per distinct repository instance during a traversal; its ids end up in
     * GraphResult.repositoryIds.
     */
    private final Function<RemoteRepository, Long> repositoryToId;

    static final class GraphResult {
        /**
         * True whenever Maven reported unresolved dependencies, even though the rest of the graph
         * is still captured.
         */
        final boolean failed;
        final Long root;
        /**
         * Identity id to component id, ordered by identity id.
         */
        final SortedMap<Long, Long> identityToComponent;
        /**
         * Dependency-link id, then parent identity id, then the failure ids recorded for that link
         * under that parent.
         */
        final SortedMap<Long, SortedMap<Long, List<Long>>> dependencyToIdentityToFailure;
        final List<Long> repositoryIds;

        private GraphResult(boolean failed,
            Long root,
            SortedMap<Long, Long> identityToComponent,
            SortedMap<Long, SortedMap<Long, List<Long>>> dependencyToIdentityToFailure,
            Set<Long> repositoryIds) {
            this.failed = failed;
            this.root = root;
            this.identityToComponent = identityToComponent;
            this.dependencyToIdentityToFailure = dependencyToIdentityToFailure;
            // Copied in the iteration order of the given set; buildGraph passes a TreeSet, so the
            // ids are ascending and distinct.
            this.repositoryIds = new ArrayList<>(repositoryIds);
        }
    }

    DependencyGraphBuilder(ComponentStore store, Function<RemoteRepository, Long> repositoryToId) {
        this.store = store;
        this.repositoryToId = repositoryToId;
    }

    /**
     * Each call builds a new visitor, so the artifact/version id cache starts empty, while all ids
     * still come from the shared store.
     */
    GraphResult buildGraph(DependencyResolutionResult mavenGraph, VerboseNodeFilter verboseNodeFilter) {
        GraphVisitor visitor = new GraphVisitor(store, repositoryToId, mavenGraph, verboseNodeFilter);
        visitor.traverse();
        return new GraphResult(
            !mavenGraph.getUnresolvedDependencies().isEmpty(),
            visitor.rootIdentityId,
            visitor.identityToComponent,
            visitor.dependencyToIdentityToFailure,
            new TreeSet<>(visitor.repositoryToIdentity.values())
        );
    }

    /**
     * Requested, resolved and attempted identity ids of a dependency link.
     */
    private static final class ResolutionConflict {
        /**
         * Identity of the requested version or range; null when the version constraint gives
         * nothing beyond the node's own version (see artifactVersionKey). toConflictRecord sets
         * exactly one of resolvedId and attemptedId.
         */
        @Nullable
        private final Long requestedId;

        @Nullable
        private final Long resolvedId;

        @Nullable
        private final Long attemptedId;

        private ResolutionConflict(@Nullable Long requestedId, @Nullable Long resolvedId, @Nullable Long attemptedId) {
            this.requestedId = requestedId;
            this.resolvedId = resolvedId;
            this.attemptedId = attemptedId;
        }
    }

    /**
     * Stateful visitor for a single traversal: the ancestors stack and all maps accumulate, so an
     * instance is not meant to be reused.
     */
    private static final class GraphVisitor implements DependencyVisitor {

        private final ComponentStore store;
        private final Function<RemoteRepository, Long> repositoryToId;
        private final DependencyResolutionResult resolutionResult;
        private final VerboseNodeFilter verboseNodes;
        private final SortedMap<Long, Long> identityToComponent = new TreeMap<>();
        private final SortedMap<Long, SortedMap<Long, List<Long>>> dependencyToIdentityToFailure = new TreeMap<>();
        /**
         * Keyed by instance, so two equal repository objects each trigger a repositoryToId call
         * but usually map to the same id.
         */
        private final Map<RemoteRepository, Long> repositoryToIdentity = new IdentityHashMap<>();
        /**
         * Caches identity ids by artifact instance and version string, so registerIdentity runs
         * once per such pair within this traversal.
         */
        private final Map<ArtifactVersionKey, Long> artifactVersionToId = new HashMap<>();
        /**
         * Nodes from the root to the node most recently entered; during collectChildren it ends
         * with the parent whose children are being linked.
         */
        private final List<DependencyNode> ancestors = new ArrayList<>();
        /**
         * Failure ids of unsolvable version conflicts, keyed by the full node path the conflict
         * names.
         */
        private final Map<NodePath, List<Long>> collectionFailures;
        private long rootIdentityId;

        private GraphVisitor(
            ComponentStore store,
            Function<RemoteRepository, Long> repositoryToId,
            DependencyResolutionResult resolutionResult, VerboseNodeFilter verboseNodeFilter) {
            this.store = store;
            this.repositoryToId = repositoryToId;
            this.resolutionResult = Checks.checkNotNull(resolutionResult);
            this.verboseNodes = verboseNodeFilter;
            // Runs in the constructor, so conflict failures are stored in the store before any
            // component or dependency of this traversal.
            this.collectionFailures = collectFailures(store, resolutionResult);
        }

        /**
         * Only UnsolvableVersionConflictException errors are indexed; other collection errors are
         * skipped here. Each conflict is stored once and its id attached to every path it lists,
         * so a path named by two conflicts maps to both ids in error order.
         */
        private static Map<NodePath, List<Long>> collectFailures(
            ComponentStore store,
            DependencyResolutionResult resolutionResult) {
            // Returning the shared empty map lets collectChildren skip building NodePath keys
            // entirely.
            if (resolutionResult.getCollectionErrors().isEmpty()) {
                return Collections.emptyMap();
            }
            ImmutableListMultimap.Builder<NodePath, Long> conflicts = ImmutableListMultimap.builder();
            for (Exception error : resolutionResult.getCollectionErrors()) {
                if (error instanceof UnsolvableVersionConflictException) {
                    UnsolvableVersionConflictException versionConflict = (UnsolvableVersionConflictException) error;
                    Long id = store.storeFailure(versionConflict);
                    versionConflict.getPaths().forEach(path -> conflicts.put(new NodePath(path), id));
                }
            }
            // Exposes the immutable multimap as a Map from path to its list of failure ids.
            return Multimaps.asMap(conflicts.build());
        }

        private void traverse() {
            // accept calls visitEnter, then the children (only if visitEnter returned true), then
            // visitLeave for every node starting at the root.
            resolutionResult.getDependencyGraph().accept(this);
        }

        @Override
        public boolean visitEnter(DependencyNode visited) {
            // Pushed before the checks because visitLeave is called even when this method returns
            // false, and it always pops one entry.
            ancestors.add(visited);
            // A node is taken only if it has no conflict winner (it is not a loser) and no
            // resolution errors. Returning false stops descent, so a loser's subtree is never
            // stored, although the loser still appears as a link from its parent.
            if (getConflictWinner(visited) == null &&
                resolutionResult.getResolutionErrors(visited.getDependency()).isEmpty()) {
                // Repositories are recorded only for nodes that are actually taken.
                visited.getRepositories().forEach(repository -> repositoryToIdentity.computeIfAbsent(repository, repositoryToId));
                long identityId = identityIdOf(visited.getArtifact());
                // Only the root node has no Dependency, so its identity becomes rootIdentityId.
                if (visited.getDependency() == null) {
                    rootIdentityId = identityId;
                }
                // Children are linked first because the component record needs the list of link
                // ids.
                List<Long> childDependencies = collectChildren(visited, identityId);
                identityToComponent.put(identityId, store.storeComponent(new ComponentRecord(identityId, childDependencies)));
                return true;
            }
            return false;
        }

        @Override
        public boolean visitLeave(DependencyNode visited) {
            // Pops the entry pushed by the matching visitEnter, keeping ancestors equal to the
            // current path.
            ancestors.remove(ancestors.size() - 1);
            return true;
        }

        /**
         * For each child the filter reports, a conflict winner (if present) supplies the
         * dependency checked for resolution errors, while the original child supplies scope, type,
         * optionality and the path used for collection errors. Example: a child requesting lib 1.0
         * that lost to lib 2.0 yields requested = id(lib 1.0), resolved = id(lib 2.0). Returns the
         * link ids in filter order.
         */
        private List<Long> collectChildren(DependencyNode visited, long parentIdentityId) {
            Iterator<DependencyNode> verbose = verboseNodes.childrenOf(visited).iterator();
            if (!verbose.hasNext()) {
                return Collections.emptyList();
            }
            ArrayList<Long> linkIds = new ArrayList<>();
            verbose.forEachRemaining(original -> {
                DependencyNode child = getConflictWinner(original);
                DependencyNode childNode = child != null ? child : original;

                List<Exception> resolutionErrors = resolutionResult.getResolutionErrors(childNode.getDependency());

                // The key is built over the live ancestors list, which ends with the visited node,
                // and it is used only for this immediate lookup before the list changes.
                List<Long> collectionErrors = collectionFailures.isEmpty()
                    ? Collections.emptyList()
                    : collectionFailures.getOrDefault(new NodePath(ancestors, original), Collections.emptyList());
                boolean unresolved = !resolutionErrors.isEmpty() || !collectionErrors.isEmpty();
                // A winner that is equal in group, artifact, extension, classifier and version is
                // not treated as a conflict, so the original keeps its own identity as the
                // resolved one.
                boolean isConflict = child != null && !ArtifactIdUtils.equalsId(original.getArtifact(), child.getArtifact());
                ResolutionConflict linkId = toConflictRecord(original, isConflict ? child : null, unresolved);
                DependencyRecord linkRecord = new DependencyRecord(
                    linkId.requestedId,
                    linkId.resolvedId,
                    linkId.attemptedId,
                    isOriginallyOptional(original),
                    original.getDependency().getScope(),
                    original.getArtifact().getProperty(ArtifactProperties.TYPE, null)
                );
                long linkIdentityId = store.storeDependency(linkRecord);
                linkIds.add(linkIdentityId);

                // Failures are grouped under the link and the parent, because the same link record
                // can appear under several parents. Resolution errors are stored as new failure
                // records here, while collection errors reuse the ids stored in collectFailures.
                if (unresolved) {
                    List<Long> failures = dependencyToIdentityToFailure
                        .computeIfAbsent(linkIdentityId, id -> new TreeMap<>())
                        .computeIfAbsent(parentIdentityId, id -> new ArrayList<>());
                    if (!resolutionErrors.isEmpty()) {
                        resolutionErrors.stream().map(store::storeFailure).forEach(failures::add);
                    }
                    if (!collectionErrors.isEmpty()) {
                        failures.addAll(collectionErrors);
                    }
                }
            });
            return linkIds;
        }

        /**
         * Chooses attempted or resolved by the unresolved flag. Example: an unresolved child lib
         * 1.0 with no winner gives attempted = id(lib 1.0) and resolved = null, with requested set
         * only if its constraint differs from 1.0.
         */
        private ResolutionConflict toConflictRecord(DependencyNode original, @Nullable DependencyNode resolved, boolean unresolved) {
            if (resolved == null) {
                long originalId = identityIdOf(original.getArtifact());
                // With false, requested is set only for a range or for a constraint version text
                // that differs from the artifact's version; otherwise it is null.
                Long originalRequestedId = resolveVersionId(original, false);
                if (unresolved) {
                    return new ResolutionConflict(originalRequestedId, null, originalId);
                } else {
                    return new ResolutionConflict(originalRequestedId, originalId, null);
                }
            } else {
                long resolvedId = identityIdOf(resolved.getArtifact());
                // With true, a plain matching version still yields a requested id taken from the
                // node's version, so a conflict link has a requested side whenever a constraint
                // exists.
                Long originalRequestedId = resolveVersionId(original, true);
                if (unresolved) {
                    return new ResolutionConflict(originalRequestedId, null, resolvedId);
                } else {
                    return new ResolutionConflict(originalRequestedId, resolvedId, null);
                }
            }
        }

        @Nullable
        private Long resolveVersionId(DependencyNode original, boolean firstTryNodeVersion) {
            ArtifactVersionKey versionKey = artifactVersionKey(original, firstTryNodeVersion);
            if (versionKey == null) {
                return null;
            } else {
                return artifactVersionToId.computeIfAbsent(versionKey, this::registerIdentity);
            }
        }

        /**
         * Examples: range [1.0,2.0) gives key (artifact, "[1.0,2.0)"); constraint "1.0" with
         * artifact version "1.5" gives (artifact, "1.0"); constraint "1.0" with artifact version
         * "1.0" gives null unless firstTryNodeVersion. Returns null when the node has no
         * constraint.
         */
        @Nullable
        private static ArtifactVersionKey artifactVersionKey(DependencyNode original, boolean firstTryNodeVersion) {
            VersionConstraint versionConstraint = original.getVersionConstraint();
            if (versionConstraint == null) {
                return null;
            }

            VersionRange versionRange = versionConstraint.getRange();
            if (versionRange != null) {
                return new ArtifactVersionKey(original.getArtifact(), versionRange.toString());
            }

            Version version = versionConstraint.getVersion();
            if (version != null && !version.toString().equals(original.getArtifact().getVersion())) {
                return new ArtifactVersionKey(original.getArtifact(), version.toString());
            }

            if (firstTryNodeVersion) {
                return new ArtifactVersionKey(original.getArtifact(), original.getVersion().toString());
            }

            return null;
        }

        private static ArtifactVersionKey keyOf(Artifact artifact) {
            return new ArtifactVersionKey(artifact, artifact.getVersion());
        }

        private long identityIdOf(Artifact artifact) {
            return artifactVersionToId.computeIfAbsent(keyOf(artifact), this::registerIdentity);
        }

        /**
         * The version comes from the key, not from the artifact, so a range string can become an
         * identity's version; an empty classifier is stored as null.
         */
        private long registerIdentity(ArtifactVersionKey artifactVersionKey) {
            Artifact artifact = artifactVersionKey.artifact;
            MvnComponentIdentity_1_0 identity = new MvnComponentIdentity_1_0(
                artifact.getGroupId(),
                artifact.getArtifactId(),
                artifactVersionKey.version,
                artifact.getExtension(),
                StringUtil.emptyToNull(artifact.getClassifier()));
            return store.storeIdentity(identity);
        }
    }

    /**
     * Conflict resolution marks a losing node with its winner under "conflict.winner"; this
     * returns null for winners and for nodes not involved in a conflict.
     */
    @Nullable
    private static DependencyNode getConflictWinner(DependencyNode visited) {
        return (DependencyNode) visited.getData().get("conflict.winner");
    }

    /**
     * Conflict resolution can change a node's optional flag; "conflict.originalOptionality" keeps
     * the value from before that change.
     */
    private static boolean isOriginallyOptional(DependencyNode visited) {
        Object originalOptionality = visited.getData().get("conflict.originalOptionality");
        return originalOptionality == null ? visited.getDependency().isOptional() : (Boolean) originalOptionality;
    }

    /**
     * Identity key for transitive nodes and dependencies in the graph.
     * Relies on object identity for artifact and a strict string match of the version.
     */
    private static final class ArtifactVersionKey {
        private final Artifact artifact;
        private final String version;

        private ArtifactVersionKey(Artifact artifact, String version) {
            this.artifact = artifact;
            this.version = version;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ArtifactVersionKey that = (ArtifactVersionKey) o;
            // Equal but distinct artifact instances give distinct keys, and therefore separate
            // identity ids within this visitor.
            if (artifact != that.artifact) {
                return false;
            }

            return version.equals(that.version);
        }

        @Override
        public int hashCode() {
            // Mirrors equals: the artifact's identity hash combined with the version's string
            // hash.
            return 31 * System.identityHashCode(artifact) + version.hashCode();
        }

        @Override
        public String toString() {
            return "ArtifactIdentityKey{" +
                "artifact=" + artifact +
                ", version='" + version + '\'' +
                '}';
        }
    }

    /**
     * Path in the dependency graph,
     * identified by a list of nodes up to an element inclusively.
     */
    private static final class NodePath {
        /**
         * All nodes before the last; the constructors store these lists without copying.
         */
        private final List<? extends DependencyNode> lineage;
        private final DependencyNode last;

        /**
         * Splits a conflict path into its prefix and final node, so it can be compared with a key
         * built from ancestors plus one child.
         */
        private NodePath(List<? extends DependencyNode> path) {
            Checks.checkArgument(!path.isEmpty(), () -> "Path can not be empty!");
            int lastIdx = path.size() - 1;
            this.lineage = path.subList(0, lastIdx);
            this.last = path.get(lastIdx);
        }

        private NodePath(List<DependencyNode> lineage, DependencyNode element) {
            this.lineage = lineage;
            this.last = element;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            NodePath nodePath = (NodePath) o;
            // Uses List.equals, so an ArrayList of ancestors and a subList of a conflict path
            // match whenever their elements are equal in order.
            return lineage.equals(nodePath.lineage) && last.equals(nodePath.last);
        }

        @Override
        public int hashCode() {
            return Objects.hash(lineage, last);
        }
    }
}
