/*
 * Holds the caching setup gathered for one Maven goal execution. It records the mojo type, whether
 * the goal is skipped, its value, input-file, output, ignored and local-state properties, a load
 * callback, its Cacheability, and named conditions that can veto caching. The outer class stores
 * the collections it is given without copying. The nested property types extend NamedProperty and
 * copy their file and pattern lists into immutable lists when they are constructed.
 */
package com.torronix.maven.cache.key;

import com.torronix.maven.common.caching.model.FileNormalizer;
import com.torronix.maven.common.mojo.MojoContext;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableList;
import com.torronix.nullability.Nullable;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.function.Supplier;

import org.apache.maven.plugin.Mojo;
import org.shared.core.file.OutputFileType;

public class GoalCacheConfig {

    private final MojoContext goalExecution;
    private final Class<? extends Mojo> mojoClass;

    private final boolean skip;

    /**
     * NamedProperty and its subclasses implement neither Comparable nor equals, so these sets need
     * a caller-supplied comparator to order and deduplicate entries.
     */
    private final SortedSet<ValueProperty> inputProperties;
    private final SortedSet<InputFileProperty> inputFileProperties;
    private final SortedSet<OutputFileProperty> outputFileProperties;
    private final SortedSet<NamedProperty> ignoredProperties;
    private final SortedSet<LocalStateProperty> localStateProperties;

    /**
     * Stored and handed out as is; this class never runs it.
     */
    private final Runnable onLoad;

    private final Cacheability cacheability;
    /**
     * Keyed by name. Each Supplier is evaluated only by whoever reads the map, never here, so a
     * condition sees state at the time it is asked.
     */
    private final Map<String, Supplier<Boolean>> doNotCacheIfConditions;

    /**
     * The sets and map are kept as passed in, so later changes by the caller show through the
     * getters.
     */
    public GoalCacheConfig(MojoContext goalExecution,
                           Class<? extends Mojo> mojoClass,
                           boolean skip,
                           SortedSet<ValueProperty> inputProperties,
                           SortedSet<InputFileProperty> inputFileProperties,
                           SortedSet<OutputFileProperty> outputFileProperties,
                           SortedSet<NamedProperty> ignoredProperties,
                           SortedSet<LocalStateProperty> localStateProperties,
                           Runnable onLoad,
                           Cacheability cacheability,
                           Map<String, Supplier<Boolean>> doNotCacheIfConditions) {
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

    public SortedSet<ValueProperty> getInputProperties() {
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

    public Cacheability getCacheability() {
        return cacheability;
    }

    public Map<String, Supplier<Boolean>> getDoNotCacheIfConditions() {
        return doNotCacheIfConditions;
    }

    public MojoContext getGoalExecution() {
        return goalExecution;
    }

    /**
     * Base for every property type here. It carries only the name and defines no equals or
     * hashCode.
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

    public static final class ValueProperty extends NamedProperty {
        private final Object value;

        /**
         * The value is kept as given, without a copy, and may be null.
         */
        public ValueProperty(String name, @Nullable Object value) {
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
            // A null list becomes an empty list, and a non-null one is copied, so later changes to
            // the caller's list do not reach this property. The copy throws NullPointerException
            // on null entries.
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
        private final FileNormalizer normalizer;

        public InputFileProperty(String name, @Nullable List<File> files, List<String> includes, List<String> excludes, FileNormalizer normalizer) {
            super(name);
            // Null files become an empty list, but includes and excludes get no null check, so a
            // null list there makes copyOf throw.
            this.files = files != null ? ImmutableList.copyOf(files) : ImmutableList.of();
            this.includes = ImmutableList.copyOf(includes);
            this.excludes = ImmutableList.copyOf(excludes);
            this.normalizer = normalizer;
        }

        public FileNormalizer getNormalizer() {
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
        private final OutputFileType type;

        /**
         * Unlike the list properties, the file reference is stored directly and may stay null.
         */
        public OutputFileProperty(String name, @Nullable File file, OutputFileType type) {
            super(name);
            this.file = file;
            this.type = type;
        }

        /**
         * The file or directory of this property, may be null.
         */
        @Nullable
        public File getFile() {
            return file;
        }

        public OutputFileType getType() {
            return type;
        }

    }

}
