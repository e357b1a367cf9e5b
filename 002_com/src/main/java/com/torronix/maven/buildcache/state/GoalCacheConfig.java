/*
 * Holds the caching configuration resolved for one goal execution: the mojo class, whether the
 * execution is skipped, sorted sets of input, input-file, output-file, ignored and local-state
 * properties, a load callback, a cacheability verdict and named lazy conditions. The outer class
 * stores each argument as given and returns the same instances without copying or checking them.
 * The nested property classes all extend NamedProperty. Of those, only the ones holding file lists
 * copy their lists into immutable lists when constructed.
 */
package com.torronix.maven.buildcache.state;

import com.torronix.maven.common.goal.GoalExecution;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableList;
import com.torronix.nullability.Nullable;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.function.Supplier;

import org.apache.maven.plugin.Mojo;
import org.buildcache.files.output.OutputType;

public class GoalCacheConfig {

    private final GoalExecution goalExecution;

    private final Class<? extends Mojo> mojoClass;

    private final boolean skip;
    private final SortedSet<InputProperty> inputProperties;
    private final SortedSet<InputFileProperty> inputFileProperties;
    private final SortedSet<OutputFileProperty> outputFileProperties;
    private final SortedSet<NamedProperty> ignoredProperties;
    private final SortedSet<LocalStateProperty> localStateProperties;

    /**
     * Stored only; nothing in this class runs it.
     */
    private final Runnable onLoad;

    private final CacheabilityVerdict cacheability;

    /**
     * The suppliers are kept unevaluated, and each Boolean is computed only when a caller invokes
     * its supplier.
     */
    private final Map<String, Supplier<Boolean>> doNotCacheIfConditions;

    /**
     * The sets, map and callback are kept by reference, so later changes the caller makes to them
     * are visible through the getters.
     */
    public GoalCacheConfig(GoalExecution goalExecution, Class<? extends Mojo> mojoClass, boolean skip, SortedSet<InputProperty> inputProperties, SortedSet<InputFileProperty> inputFileProperties, SortedSet<OutputFileProperty> outputFileProperties, SortedSet<NamedProperty> ignoredProperties, SortedSet<LocalStateProperty> localStateProperties, Runnable onLoad, CacheabilityVerdict cacheability, Map<String, Supplier<Boolean>> doNotCacheIfConditions) {
        this.goalExecution = goalExecution;
        this.mojoClass = mojoClass;
        this.skip = skip;
        this.inputProperties = inputProperties;
        this.inputFileProperties = inputFileProperties;
        this.outputFileProperties = outputFileProperties;
        this.ignoredProperties = ignoredProperties;
        this.localStateProperties = localStateProperties;
        this.onLoad = onLoad;
        this.cacheability = cacheability;
        this.doNotCacheIfConditions = doNotCacheIfConditions;
    }

    public Class<? extends Mojo> getMojoClass() {
        return mojoClass;
    }

    public boolean isSkip() {
        return skip;
    }

    public SortedSet<InputProperty> getInputProperties() {
        return inputProperties;
    }

    public SortedSet<InputFileProperty> getInputFileProperties() {
        return inputFileProperties;
    }

    public SortedSet<OutputFileProperty> getOutputFileProperties() {
        return outputFileProperties;
    }

    public SortedSet<NamedProperty> getIgnoredProperties() {
        return ignoredProperties;
    }

    public SortedSet<LocalStateProperty> getLocalStateProperties() {
        return localStateProperties;
    }

    public Runnable getOnLoad() {
        return onLoad;
    }

    public CacheabilityVerdict getCacheability() {
        return cacheability;
    }

    public Map<String, Supplier<Boolean>> getDoNotCacheIfConditions() {
        return doNotCacheIfConditions;
    }

    public GoalExecution getGoalExecution() {
        return goalExecution;
    }

    /**
     * Defines no equals, hashCode or Comparable ordering, so the SortedSet fields holding its
     * subclasses must get their order from a comparator supplied with each set.
     */
    public static class NamedProperty {
        private final String name;

        public NamedProperty(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public static final class InputProperty extends NamedProperty {

        private final Object value;

        public InputProperty(String name, @Nullable Object value) {
            super(name);
            this.value = value;
        }

        @Nullable
        public Object getValue() {
            return value;
        }
    }

    public static final class LocalStateProperty extends NamedProperty {
        private final List<File> localState;

        public LocalStateProperty(String name, @Nullable List<File> localState) {
            super(name);
            // A null list becomes an empty immutable list. A non-null list is copied, so later
            // changes to the argument do not show here.
            this.localState = localState != null ? ImmutableList.copyOf(localState) : ImmutableList.of();
        }

        public List<File> getLocalState() {
            return localState;
        }
    }

    public static final class InputFileProperty extends NamedProperty {
        private final ImmutableList<File> files;
        private final List<String> includes;
        private final List<String> excludes;
        private final Normalization normalizer;

        public InputFileProperty(String name, @Nullable List<File> files, List<String> includes, List<String> excludes, Normalization normalizer) {
            super(name);
            // Files follow the same null-to-empty rule as LocalStateProperty. Includes and
            // excludes have no null check, so they must be non-null lists, and none of the three
            // lists may contain null elements, since ImmutableList.copyOf rejects them.
            this.files = files != null ? ImmutableList.copyOf(files) : ImmutableList.of();
            this.includes = ImmutableList.copyOf(includes);
            this.excludes = ImmutableList.copyOf(excludes);
            this.normalizer = normalizer;
        }

        public Normalization getNormalizer() {
            return normalizer;
        }

        public List<File> getFiles() {
            return files;
        }

        public List<String> getIncludes() {
            return includes;
        }

        public List<String> getExcludes() {
            return excludes;
        }
    }

    public static final class OutputFileProperty extends NamedProperty {

        private final File file;
        private final OutputType type;

        /**
         * Unlike the file-list properties, the single file is stored as given and may be null.
         */
        public OutputFileProperty(String name, @Nullable File file, OutputType type) {
            super(name);
            this.file = file;
            this.type = type;
        }

        @Nullable
        public File getFile() {
            return file;
        }

        public OutputType getType() {
            return type;
        }
    }
}
