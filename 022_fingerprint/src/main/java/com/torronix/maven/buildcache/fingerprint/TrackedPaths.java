/*
 * Collects the paths an execution declares plus a few base directories, and builds from them a
 * hashable view of a command line. The constructor gathers both sets once; createHasher hands them
 * to NormalizedArgument for every argument.
 */
package com.torronix.maven.buildcache.fingerprint;

import com.torronix.maven.common.execution.MojoExecutionContext;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableSet;

import java.io.File;

import org.apache.maven.execution.MavenSession;

import com.torronix.maven.buildcache.internal.model.CommandLine;
import com.torronix.maven.buildcache.internal.model.ExecutionProperties;

class TrackedPaths {

    private final ImmutableSet<String> trackedPaths;
    private final ImmutableSet<String> potentiallyUndeclaredPaths;

    /**
     * Tracked paths come from input file roots, non-null output files and input directories. The
     * other set holds the project base dir when present, the request's base directory and the
     * local repository base dir. Both are immutable sets, so a path listed twice appears once, in
     * first-seen order.
     */
    TrackedPaths(ExecutionProperties properties) {
        ImmutableSet.Builder<String> trackedPathsBuilder = ImmutableSet.builder();
        for (ExecutionProperties.InputFileProperty property : properties.getInputFileProperties()) {
            property.getFiles().stream().map(File::getPath).forEach(trackedPathsBuilder::add);
        }
        for (ExecutionProperties.OutputFileProperty property : properties.getOutputFileProperties()) {
            if (property.getFile() != null) {
                trackedPathsBuilder.add(property.getFile().getPath());
            }
        }
        for (ExecutionProperties.InputDirectoryProperty property : properties.getInputDirectoryProperties()) {
            property.getDirectories().stream().map(File::getPath).forEach(trackedPathsBuilder::add);
        }
        trackedPaths = trackedPathsBuilder.build();

        MojoExecutionContext execution = properties.getExecution();
        MavenSession session = execution.getSession();
        File projectBasedir = execution.getProject().getBasedir();
        ImmutableSet.Builder<String> potentiallyUndeclaredPathsBuilder = ImmutableSet.builder();
        if (projectBasedir != null) {
            potentiallyUndeclaredPathsBuilder.add(projectBasedir.getPath());
        }
        potentiallyUndeclaredPathsBuilder.add(session.getRequest().getBaseDirectory());
        potentiallyUndeclaredPathsBuilder.add(session.getLocalRepository().getBasedir());
        potentiallyUndeclaredPaths = potentiallyUndeclaredPathsBuilder.build();
    }

    /**
     * Nothing is hashed here. The returned lambda, when called with a hasher, walks the arguments
     * in order and appends every part of each NormalizedArgument, so argument order affects the
     * result.
     */
    public org.a.c.c.e createHasher(CommandLine line) {
        return
            hasher ->
                line.getArguments()
                    .forEach(
                        arg ->
                            new NormalizedArgument(arg, potentiallyUndeclaredPaths, trackedPaths)
                                .forEach(
                                    part -> part.appendToHasher(hasher))
                    );
    }
}
