/*
 * Tries to load a goal's outputs from the build cache and, on a miss, runs the inner steps and
 * stores their outputs. Both load and store need FingerprintStep's pre-execution fingerprint and
 * happen only while the spec's and the cache key's cacheability are unspecified; store also needs
 * an unspecified post-execution result. A hit restores snapshots, notifies change listeners, runs
 * the spec's onLoad callback and fills origin metadata and the post-execution result instead of
 * running the goal.
 */
package com.torronix.maven.goal;

import com.torronix.maven.cache.build.BuildCacheSession;
import com.torronix.maven.events.ChangeDispatcher;
import com.torronix.maven.fingerprint.MojoExecutionResult;
import com.torronix.maven.fingerprint.PreExecutionFingerprint;
import com.torronix.maven.caching.disabled.CacheabilityResult;
import com.torronix.maven.caching.disabled.MojoExecutionSpec;
import com.torronix.maven.common.logging.MavenLoggers;
import com.torronix.maven.common.logging.ScanLog;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.gradle.caching.BuildCacheKey;
import org.gradle.caching.internal.CacheableEntity;
import org.gradle.caching.internal.command.BuildCacheCommandFactory;
import org.gradle.internal.fingerprint.CurrentFileCollectionFingerprint;

class CacheStep implements GoalStep {
    private static final ScanLog LOG = MavenLoggers.getLogger(CacheStep.class);

    private final BuildCacheSession cache;
    private final ChangeDispatcher changeDispatcher;
    private final boolean rerunGoals;
    private final GoalStep delegate;

    CacheStep(BuildCacheSession cache, ChangeDispatcher changeDispatcher, GoalStep delegate) {
        this.cache = cache;
        this.changeDispatcher = changeDispatcher;
        this.delegate = delegate;
        // True only if the system property rerunGoals is set to true, ignoring case; then every
        // load is skipped so goals always run, but outputs are still stored.
        this.rerunGoals = Boolean.getBoolean("rerunGoals");
    }

    @Override
    public void execute(ExecutionContext context) throws MojoExecutionException, MojoFailureException {
        // Sent on both paths; on a miss TimingStep in GoalExecutor's chain sends it again just
        // before the mojo runs.
        changeDispatcher.notifyBeforeExecution();

        BuildCacheCommandFactory.LoadMetadata metadata = loadFromCache(context);
        // Null comes from rerunGoals, a non-cacheable goal, or cache.load itself, and all three
        // run the goal.
        if (metadata != null) {
            changeDispatcher.notifyAfterExecution(metadata.getResultingSnapshots());
            context.getProperties().getOnLoad().run();
            // Origin metadata makes getOutcome report FROM_CACHE unless the goal is skipped.
            context.setOriginMetadata(metadata.getOriginMetadata());
            // Gives later steps a post-execution result built from the loaded snapshots; execution
            // time stays unset on this path.
            context.setPostExecutionFingerprint(new MojoExecutionResult(
                Objects.requireNonNull(context.getPreExecutionFingerprint()),
                metadata.getResultingSnapshots(),
                CacheabilityResult.getUnspecified()));
        } else {
            storeToCache(context);
        }
    }

    private BuildCacheCommandFactory.LoadMetadata loadFromCache(ExecutionContext context) {
        if (rerunGoals) {
            return null;
        }

        MojoExecutionSpec properties = context.getProperties();
        PreExecutionFingerprint preExecutionFingerprint = Objects.requireNonNull(context.getPreExecutionFingerprint());
        if (properties.getCacheability().isUnspecified() && preExecutionFingerprint.getCacheKey().getCacheability().isUnspecified()) {
            BuildCacheKey cacheKey = preExecutionFingerprint.getCacheKey();
            CacheableEntity entity = new CacheableExecution(context.getExecution(), properties);
            // Files of every local-state property, merged into one set so a file shared by two
            // properties appears once.
            Set<File> localState = localStateFiles(properties);
            return cache.load(cacheKey, entity, localState);
        } else {
            return null;
        }
    }

    private Set<File> localStateFiles(MojoExecutionSpec properties) {
        return properties.getLocalStateProperties().stream()
            .flatMap(localStateProperty -> localStateProperty.getFiles().stream())
            .collect(ImmutableSet.toImmutableSet());
    }

    private void storeToCache(ExecutionContext context) throws MojoExecutionException, MojoFailureException {
        // The goal runs first; inside the delegate FingerprintAfterStep sets the post-execution
        // result and TimingStep the execution time, and an exception here skips the store.
        delegate.execute(context);

        MojoExecutionSpec properties = context.getProperties();
        PreExecutionFingerprint preExecutionFingerprint = context.getPreExecutionFingerprint();
        MojoExecutionResult postExecutionFingerprint = context.getPostExecutionFingerprint();
        // The && chain short-circuits, so the pre-execution fingerprint is checked only if the
        // spec is unspecified, and the post-execution result only if the key is too, since
        // FingerprintAfterStep leaves it null otherwise.
        if (properties.getCacheability().isUnspecified()
            && Objects.requireNonNull(preExecutionFingerprint).getCacheKey().getCacheability().isUnspecified()
            && Objects.requireNonNull(postExecutionFingerprint).getCacheability().isUnspecified()) {
            BuildCacheKey cacheKey = preExecutionFingerprint.getCacheKey();
            CacheableEntity entity = new CacheableExecution(context.getExecution(), properties);
            Map<String, CurrentFileCollectionFingerprint> outputFingerprints = postExecutionFingerprint.getOutputFingerprints();
            long executionTime = Objects.requireNonNull(context.getExecutionTime());
            cache.store(cacheKey, entity, outputFingerprints, executionTime);
        }
    }

    /**
     * Presents one goal execution to the build cache: identity and display name are the
     * execution's toString, and the trees are the spec's output file properties.
     */
    private static final class CacheableExecution implements CacheableEntity {

        private final com.torronix.maven.common.mojo.ExecutionContext execution;
        private final MojoExecutionSpec properties;

        private CacheableExecution(com.torronix.maven.common.mojo.ExecutionContext execution, MojoExecutionSpec properties) {
            this.execution = execution;
            this.properties = properties;
        }

        @Override
        public String getIdentity() {
            return getDisplayName();
        }

        @Override
        public void visitTrees(CacheableTreeVisitor visitor) {
            for (MojoExecutionSpec.OutputFileProperty outputFileProperty : properties.getOutputFileProperties()) {
                // One tree per output file property, with its name, type and root file, in the
                // spec's iteration order.
                visitor.visitTree(outputFileProperty.getName(), outputFileProperty.getType(), outputFileProperty.getFile());
            }
        }

        @Override
        public String getDisplayName() {
            return execution.toString();
        }
    }
}
