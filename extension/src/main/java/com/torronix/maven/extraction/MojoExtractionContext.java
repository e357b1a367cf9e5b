/*
 * Collects everything extractors declare about one mojo execution: value inputs, input file sets,
 * ignored properties, output files and directories, local state, a skip flag, cacheability and a
 * load callback. Extractors reach this data through inputs(), outputs() and localState(). These
 * return three builders that are created once in the constructor and share one file resolver
 * rooted at the project base directory, so paths become absolute files as they are declared.
 * buildProperties() snapshots the builders into a MojoExecutionSpec and can be called more than
 * once: the validator calls it and may add a non-cacheable reason, and the service then calls it
 * again for the final spec.
 */
package com.torronix.maven.extraction;

import com.torronix.maven.mojo.config.property.FileResolver;
import com.torronix.maven.mojo.config.property.MojoContext.FileSetBuilder;
import com.torronix.maven.mojo.config.property.MojoContext.InputBuilder;
import com.torronix.maven.mojo.config.property.MojoContext.LocalStateBuilder;
import com.torronix.maven.mojo.config.property.MojoContext.OutputBuilder;
import com.torronix.maven.caching.internal.extraction.config.MojoProperty;
import com.torronix.maven.mojo.config.property.PropertyAccessor;
import com.torronix.maven.caching.disabled.CacheabilityResult;
import com.torronix.maven.caching.disabled.MojoExecutionSpec;
import com.torronix.maven.caching.disabled.MojoExecutionSpec.InputFilesProperty;
import com.torronix.maven.caching.disabled.MojoExecutionSpec.LocalStateProperty;
import com.torronix.maven.caching.disabled.MojoExecutionSpec.OutputFileProperty;
import com.torronix.maven.caching.disabled.MojoExecutionSpec.Property;
import com.torronix.maven.caching.disabled.MojoExecutionSpec.ValueProperty;
import com.torronix.maven.caching.disabled.Normalizer;
import com.torronix.maven.common.mojo.ExecutionContext;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableMap;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableSortedSet;
import com.torronix.maven.extension.internal.dep.com.google.common.reflect.TypeToken;
import com.torronix.maven.extension.internal.dep.org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.Mojo;
import org.apache.maven.plugin.MojoExecution;
import org.apache.maven.project.MavenProject;
import org.gradle.internal.file.TreeType;

class MojoExtractionContext extends AbstractMojoContext<Mojo> {

    /**
     * Every set is ordered by property name alone; Guava's sorted-set builder treats entries that
     * compare equal as duplicates and keeps the first, so within one category the first
     * declaration of a name wins.
     */
    private final static Comparator<? super Property> ORDERING = Comparator.comparing(Property::getName);

    private final ExecutionContext goalExecution;

    private final PropertyBuilder properties;
    private final FileInputBuilder fileInputs;
    private final FileOutputBuilder fileOutputs;
    private final FileResolver fileResolver;

    /**
     * Sticky flag: once any skip property reads true, it stays true for this context.
     */
    private boolean skipped;

    MojoExtractionContext(Mojo mojo, ExecutionContext goalExecution) {
        super(mojo);
        this.goalExecution = goalExecution;
        File basedir = goalExecution.getProject().getBasedir();
        if (basedir == null) {
            // Without a project basedir, fall back to the execution root directory.
            basedir = new File(goalExecution.getSession().getExecutionRootDirectory());
        }
        // One resolver is shared by all three builders and returned by fileResolver(), so
        // extractors that resolve paths themselves get the same base directory.
        PathFileResolver resolver = new PathFileResolver(basedir.toPath());
        this.properties = new PropertyBuilder(accessor, resolver);
        this.fileInputs = new FileInputBuilder(accessor, resolver, goalExecution.getMojoExecution());
        this.fileOutputs = new FileOutputBuilder(accessor, resolver);
        this.fileResolver = resolver;
    }

    @Override
    public MojoExecution getMojoExecution() {
        return goalExecution.getMojoExecution();
    }

    @Override
    public MavenProject getProject() {
        return goalExecution.getProject();
    }

    @Override
    public MavenSession getSession() {
        return goalExecution.getSession();
    }

    @Override
    public void addNullProperty(String skipProperty) {
        // The skip property is ignored as an input and marks the execution as skipped when it is true.
        properties.ignore(skipProperty);
        // The non-short-circuit OR still evaluates the property read each time; e.g. "skip"
        // reading true and then "skipTests" reading false leaves skipped true.
        this.skipped = skipped | accessor.property(skipProperty, Boolean.class).matches(Predicate.isEqual(Boolean.valueOf(true)));
    }

    @Override
    public InputBuilder inputs() {
        return properties;
    }

    @Override
    public OutputBuilder outputs() {
        return fileInputs;
    }

    @Override
    public LocalStateBuilder localState() {
        return fileOutputs;
    }

    @Override
    public FileResolver fileResolver() {
        return fileResolver;
    }

    /**
     * Each call builds fresh immutable collections from the current builder contents; Guava
     * builders allow repeated build() calls, so declarations made after one snapshot appear in the
     * next.
     */
    MojoExecutionSpec buildProperties() {
        return new MojoExecutionSpec(
            goalExecution,
            source.getClass(),
            skipped,
            properties.values.build(),
            properties.fileSets.build(),
            fileInputs.outputFileProperties.build(),
            properties.ignoredProperties.build(),
            fileOutputs.localStateProperties.build(),
            fileInputs.onLoad,
            fileInputs.cacheability,
            fileInputs.doNotCacheIfConditions.build()
        );
    }

    /**
     * Input builder: records value properties, finished file sets and ignored names in three
     * name-ordered sets that buildProperties reads directly.
     */
    private static class PropertyBuilder implements InputBuilder {
        private final PropertyAccessor accessor;
        private final FileResolver fileResolver;

        private final ImmutableSortedSet.Builder<ValueProperty> values = new ImmutableSortedSet.Builder<>(ORDERING);
        private final ImmutableSortedSet.Builder<InputFilesProperty> fileSets = new ImmutableSortedSet.Builder<>(ORDERING);
        private final ImmutableSortedSet.Builder<Property> ignoredProperties = new ImmutableSortedSet.Builder<>(ORDERING);

        PropertyBuilder(PropertyAccessor accessor, FileResolver fileResolver) {
            this.accessor = accessor;
            this.fileResolver = fileResolver;
        }

        @Override
        public InputBuilder property(String propertyName) {
            // Untyped read whose value is not used; only the declaration made through asValue
            // matters.
            return property(propertyName, Object.class, v -> {});
        }

        @Override
        public <T> InputBuilder property(String propertyName, Class<T> valueClass, Consumer<T> valueConsumer) {
            MojoProperty<T> property = accessor.property(propertyName, valueClass);
            // The property is given this builder, so a declaration it makes ends up in
            // property(name, value) below.
            property.asValue(this);
            if (property.hasValue()) {
                valueConsumer.accept(property.getValue());
            }
            return this;
        }

        @Override
        public InputBuilder property(String name, Object value) {
            values.add(new ValueProperty(name, value));
            return this;
        }

        @Override
        public FileSetBuilder fileSet(String propertyName) {
            return accessor.property(propertyName).asFiles(this);
        }

        @Override
        public FileSetBuilder fileSet(String name, Object files) {
            // A null file notation is kept as null; otherwise strings, paths, URIs, files, or
            // iterables and arrays of them become absolute files. Nothing is recorded until
            // withNormalizer is called on the returned builder.
            return new InputFileSetBuilder(name, files != null ? fileResolver.resolveFiles(files) : null, this);
        }

        @Override
        public InputBuilder ignore(String name) {
            ignoredProperties.add(new Property(name));
            return this;
        }
    }

    private static final class InputFileSetBuilder implements FileSetBuilder {
        private final PropertyBuilder parent;

        private final String name;
        private final List<File> files;
        private final List<String> includes = new ArrayList<>();
        private final List<String> excludes = new ArrayList<>();

        private InputFileSetBuilder(String name, List<File> files, PropertyBuilder parent) {
            this.name = name;
            this.files = files;
            this.parent = parent;
        }

        @Override
        public FileSetBuilder includes(List<String> includes) {
            this.includes.addAll(includes);
            return this;
        }

        @Override
        public FileSetBuilder includesFromProperty(String includePropertyName) {
            parent.accessor.property(includePropertyName, new TypeToken<List<String>>(){}).asIncludes(this);
            // The property holding the pattern list is marked ignored, so the validator counts it
            // as handled.
            parent.ignore(includePropertyName);
            return this;
        }

        @Override
        public FileSetBuilder excludes(List<String> excludes) {
            this.excludes.addAll(excludes);
            return this;
        }

        @Override
        public FileSetBuilder excludesFromProperty(String excludePropertyName) {
            parent.accessor.property(excludePropertyName, new TypeToken<List<String>>(){}).asExcludes(this);
            parent.ignore(excludePropertyName);
            return this;
        }

        @Override
        public InputBuilder withNormalizer(Normalizer normalization) {
            // This is the only place the file set is stored, so a builder abandoned before
            // withNormalizer leaves no trace in the spec.
            parent.fileSets.add(new InputFilesProperty(name, files, includes, excludes, normalization));
            return parent;
        }
    }

    /**
     * Output builder: collects output files and directories, the load callback, the cacheability
     * result and conditional non-cacheable reasons.
     */
    private static class FileInputBuilder implements OutputBuilder {
        private final PropertyAccessor accessor;
        private final FileResolver fileResolver;

        private final ImmutableSortedSet.Builder<OutputFileProperty> outputFileProperties = new ImmutableSortedSet.Builder<>(ORDERING);
        /**
         * Defaults to a no-op so buildProperties always has a callback; onLoad replaces it rather
         * than chaining, so only the last registered callback is kept.
         */
        private Runnable onLoad = () -> {};
        private ImmutableMap.Builder<String, Supplier<Boolean>> doNotCacheIfConditions = ImmutableMap.builder();

        private CacheabilityResult cacheability;

        FileInputBuilder(PropertyAccessor accessor, FileResolver fileResolver, MojoExecution execution) {
            this.accessor = accessor;
            this.fileResolver = fileResolver;
            // Cacheability starts as "goal not supported" for this goal and stays that way unless
            // an extractor changes it through the methods below.
            this.cacheability = CacheabilityResult.goalNotSupported(execution.getGoal());
        }

        @Override
        public OutputBuilder file(String property) {
            accessor.property(property).asFile(this);
            return this;
        }

        @Override
        public OutputBuilder file(String name, Object file) {
            // Null stays null; otherwise the path is resolved against the base directory and
            // tagged as a single file.
            outputFileProperties.add(new OutputFileProperty(name, file != null ? fileResolver.resolveFile(file) : null, TreeType.FILE));
            return this;
        }

        @Override
        public OutputBuilder directory(String property) {
            accessor.property(property).asDirectory(this);
            return this;
        }

        @Override
        public OutputBuilder directory(String name, Object directory) {
            outputFileProperties.add(new OutputFileProperty(name, directory != null ? fileResolver.resolveFile(directory) : null, TreeType.DIRECTORY));
            return this;
        }

        @Override
        public OutputBuilder onLoad(Runnable onLoad) {
            this.onLoad = onLoad;
            return this;
        }

        @Override
        public OutputBuilder notCacheable(String reason) {
            // appendIfMissing makes each reason end with a period: "no outputs" becomes "no
            // outputs.", while "done." is left unchanged.
            cacheability = cacheability.markNonCacheable(StringUtils.appendIfMissing(reason, "."));
            return this;
        }

        @Override
        public OutputBuilder notSupported(String message) {
            this.cacheability = cacheability.withUnsupportedReason(StringUtils.appendIfMissing(message, "."));
            return this;
        }

        @Override
        public OutputBuilder clearIfNotSupported() {
            cacheability = cacheability.clearIfNotSupported();
            return this;
        }

        @Override
        public OutputBuilder notCacheableIf(String reason, Supplier<Boolean> condition) {
            // Reasons are map keys, so registering the same reason twice makes ImmutableMap's
            // build fail with IllegalArgumentException in buildProperties.
            doNotCacheIfConditions.put(reason, condition);
            return this;
        }
    }

    /**
     * Local-state builder: resolves the declared files, or keeps null, and stores them ordered by
     * name.
     */
    private static class FileOutputBuilder implements LocalStateBuilder {
        private final PropertyAccessor accessor;
        private final FileResolver fileResolver;

        private final ImmutableSortedSet.Builder<LocalStateProperty> localStateProperties = new ImmutableSortedSet.Builder<>(ORDERING);

        FileOutputBuilder(PropertyAccessor accessor, FileResolver fileResolver) {
            this.accessor = accessor;
            this.fileResolver = fileResolver;
        }

        @Override
        public LocalStateBuilder files(String property) {
            accessor.property(property).asLocalState(this);
            return this;
        }

        @Override
        public LocalStateBuilder files(String name, Object files) {
            localStateProperties.add(new LocalStateProperty(name, files != null ? fileResolver.resolveFiles(files) : null));
            return this;
        }
    }
}
