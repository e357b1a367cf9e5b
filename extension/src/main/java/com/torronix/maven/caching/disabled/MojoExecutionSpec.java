/*
 * Collects what is known about one mojo execution for caching: its class, whether it is skipped,
 * its value inputs, its input file sets with include and exclude patterns and a normalizer, and
 * its output files with their tree type. It also holds the ignored and local-state properties, an
 * onLoad Runnable, a cacheability verdict and named conditions stored as Suppliers. The outer
 * class only stores and returns what its constructor receives. The nested Property subclasses pair
 * each property's name with its payload.
 */
package com.torronix.maven.caching.disabled;

import com.torronix.maven.common.mojo.ExecutionContext;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.function.Supplier;

import org.apache.maven.plugin.Mojo;
import org.gradle.internal.file.TreeType;

public final class MojoExecutionSpec {
    private final ExecutionContext goalExecution;
    private final Class<? extends Mojo> mojoClass;
    private boolean skipped;
    private final SortedSet<ValueProperty> inputProperties;
    private final SortedSet<InputFilesProperty> inputFileProperties;
    private final SortedSet<OutputFileProperty> outputFileProperties;
    private final SortedSet<Property> ignoredProperties;
    private final SortedSet<LocalStateProperty> localStateProperties;
    /**
     * Stored and returned as given; this class never runs it.
     */
    private final Runnable onLoad;
    private final CacheabilityResult cacheability;
    /**
     * The conditions are keyed by name; this class never invokes the Suppliers, so each one is
     * evaluated only when a reader calls get on it.
     */
    private final Map<String, Supplier<Boolean>> doNotCacheIfConditions;

    public MojoExecutionSpec(ExecutionContext goalExecution,
                             Class<? extends Mojo> mojoClass,
                             boolean skip,
                             SortedSet<ValueProperty> inputProperties,
                             SortedSet<InputFilesProperty> inputFileProperties,
                             SortedSet<OutputFileProperty> outputFileProperties,
                             SortedSet<Property> ignoredProperties,
                             SortedSet<LocalStateProperty> localStateProperties,
                             Runnable onLoad,
                             CacheabilityResult cacheability,
                             Map<String, Supplier<Boolean>> doNotCacheIfConditions) {
        this.goalExecution = goalExecution;
        this.mojoClass = mojoClass;
        this.skipped = skip;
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

    public boolean isSkipped() {
        return skipped;
    }

    /**
     * Returns the set that was passed to the constructor, not a copy.
     */
    public SortedSet<ValueProperty> getInputProperties() {
        return inputProperties;
    }

    public SortedSet<InputFilesProperty> getInputFileProperties() {
        return inputFileProperties;
    }

    public SortedSet<OutputFileProperty> getOutputFileProperties() {
        return outputFileProperties;
    }

    public SortedSet<Property> getIgnoredProperties() {
        return ignoredProperties;
    }

    public SortedSet<LocalStateProperty> getLocalStateProperties() {
        return localStateProperties;
    }

    public Runnable getOnLoad() {
        return onLoad;
    }

    public CacheabilityResult getCacheability() {
        return cacheability;
    }

    public Map<String, Supplier<Boolean>> getDoNotCacheIfConditions() {
        return doNotCacheIfConditions;
    }

    public ExecutionContext getGoalExecution() {
        return goalExecution;
    }

    /**
     * Base for all property kinds and holds only the name; it defines no equals, hashCode or
     * ordering of its own.
     */
    public static class Property {
        private final String name;

        public Property(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public static final class ValueProperty extends Property {
        /**
         * Any object, including null; nothing here limits its type.
         */
        private final Object value;

        public ValueProperty(String name, Object value) {
            super(name);
            this.value = value;
        }

        public Object getValue() {
            return value;
        }
    }

    public static final class LocalStateProperty extends Property {
        private final List<File> localState;

        public LocalStateProperty(String name, List<File> localState) {
            super(name);
            // A null list becomes an empty immutable list and a non-null one is copied, so later
            // changes to the caller's list don't show up here; ImmutableList.copyOf rejects null
            // elements.
            this.localState = localState != null
                ? ImmutableList.copyOf(localState)
                : ImmutableList.of();
        }

        public List<File> getFiles() {
            return localState;
        }
    }

    public static final class InputFilesProperty extends Property {
        private final ImmutableList<File> files;
        private final List<String> includes;
        private final List<String> excludes;
        private final Normalizer normalizer;

        public InputFilesProperty(String name, List<File> files, List<String> includes, List<String> excludes, Normalizer normalizer) {
            super(name);
            this.files = files != null
                ? ImmutableList.copyOf(files)
                : ImmutableList.of();
            // Unlike files, includes and excludes get no null fallback: ImmutableList.copyOf
            // throws NullPointerException on a null list, so callers must pass empty lists when
            // there are no patterns.
            this.includes = ImmutableList.copyOf(includes);
            this.excludes = ImmutableList.copyOf(excludes);
            this.normalizer = normalizer;
        }

        public Normalizer getNormalizer() {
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

    public static final class OutputFileProperty extends Property {
        /**
         * A single location, with type telling whether the output is a file or a directory tree.
         */
        private final File file;
        private final TreeType type;

        public OutputFileProperty(String name, File file, TreeType type) {
            super(name);
            this.file = file;
            this.type = type;
        }

        public File getFile() {
            return file;
        }

        public TreeType getType() {
            return type;
        }
    }
}
