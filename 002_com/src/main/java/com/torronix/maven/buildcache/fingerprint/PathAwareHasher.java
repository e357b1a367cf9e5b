/*
 * Holds the paths that a goal execution declares as inputs, outputs and local state, plus a few
 * directories that may appear in arguments without being declared, and builds hash contributors
 * for option lines from them. Both sets are fixed at construction. createHasher only closes over
 * them and defers the work to ArgumentHashParticipants for each argument.
 */
package com.torronix.maven.buildcache.fingerprint;

import com.torronix.maven.common.execution.GoalExecution;
import com.torronix.maven.buildcache.state.GoalCacheConfig;
import com.torronix.maven.buildcache.state.GoalCacheConfig.InputFileProperty;
import com.torronix.maven.buildcache.state.GoalCacheConfig.LocalStateProperty;
import com.torronix.maven.buildcache.state.GoalCacheConfig.OutputFileProperty;
import com.torronix.maven.core.buildcache.state.HashContributor;
import com.torronix.maven.buildcache.state.OptionValue;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableSet;

import java.io.File;

import org.apache.maven.execution.MavenSession;

class PathAwareHasher {

    /**
     * Insertion-ordered and free of duplicates; output properties with no file add nothing.
     */
    private final ImmutableSet<String> trackedPaths;
    private final ImmutableSet<String> undeclaredPaths;

    PathAwareHasher(GoalCacheConfig properties) {
        ImmutableSet.Builder<String> declaredPathsBuilder = ImmutableSet.builder();
        for (InputFileProperty property : properties.getInputFileProperties()) {
            property.getFiles().stream()
                .map(File::getPath)
                .forEach(declaredPathsBuilder::add);
        }

        for (OutputFileProperty property : properties.getOutputFileProperties()) {
            if (property.getFile() != null) {
                declaredPathsBuilder.add(property.getFile().getPath());
            }
        }

        for (LocalStateProperty property : properties.getLocalStateProperties()) {
            property.getFiles().stream()
                .map(File::getPath)
                .forEach(declaredPathsBuilder::add);
        }

        this.trackedPaths = declaredPathsBuilder.build();

        GoalExecution execution = properties.getGoalExecution();
        MavenSession session = execution.getSession();
        File projectBasedir = execution.getProject().getBasedir();

        // The project basedir is checked for null, but the session base directory and local
        // repository basedir are added directly. The Guava builder throws NullPointerException on
        // a null element, so those two must be present.
        ImmutableSet.Builder<String> potentiallyUndeclaredPaths = ImmutableSet.builder();
        if (projectBasedir != null) {
            potentiallyUndeclaredPaths.add(projectBasedir.getPath());
        }
        // top-level basedir
        potentiallyUndeclaredPaths.add(session.getRequest().getBaseDirectory());
        potentiallyUndeclaredPaths.add(session.getLocalRepository().getBasedir());

        this.undeclaredPaths = potentiallyUndeclaredPaths.build();
    }

    public HashContributor createHasher(OptionValue line) {
        // Nothing is hashed until the returned contributor is applied; then each argument, in its
        // order in the line, adds its participants to the same hash builder.
        return hashBuilder -> line.getArguments().forEach(arg ->
            new ArgumentHashParticipants(arg, undeclaredPaths, trackedPaths)
                .forEach(participant -> participant.appendToHashBuilder(hashBuilder))
        );
    }

}
