/*
 * Connects registered MojoMetadataProvider instances to the internal metadata collection for a
 * mojo execution. Before and after each execution the same collectMetadata runs: it wraps the
 * internal MetadataCollectionContext in a MetadataContext and hands it to every provider in list
 * order. MetadataContext and its nested InputsContext, OutputsContext, LocalStateContext and
 * FileSetContext forward each fluent call to the matching part of the internal context and return
 * themselves for chaining. Nested and iterable properties wrap child contexts in new
 * MetadataContext instances, so providers use one API at every depth.
 */
package com.torronix.maven.cache.extension.metadata;

import com.google.inject.Inject;
import com.torronix.develocity.agent.maven.api.cache.MojoMetadataProvider;
import com.torronix.develocity.agent.maven.cache.extension.internal.api.DefaultBuildCacheApi;
import com.torronix.maven.cache.extension.metadata.mojo.MetadataCollectionContext;
import com.torronix.maven.cache.extension.metadata.mojo.MojoMetadataHandler;
import com.torronix.maven.cache.extension.metadata.mojo.MojoParameterReflector;
import com.torronix.maven.common.files.spec.FileSetSpec;
import com.torronix.maven.common.scope.BuildScoped;
import com.torronix.nullability.Nullable;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.MojoExecution;
import org.apache.maven.project.MavenProject;

@BuildScoped
public class MojoMetadataCollector implements MojoMetadataHandler {

    /**
     * Held as given and iterated in its own order; the collector never adds to it or removes from
     * it.
     */
    private final List<MojoMetadataProvider> metadataProviders;

    @Inject
    public MojoMetadataCollector(DefaultBuildCacheApi buildCacheApi) {
        // The injected constructor reads the providers from the build cache API once. The
        // package-private constructor takes a list directly.
        this(buildCacheApi.getMojoMetadataProviders());
    }

    MojoMetadataCollector(List<MojoMetadataProvider> metadataProviders) {
        this.metadataProviders = metadataProviders;
    }

    @Override
    public void beforeExecution(MetadataCollectionContext<Object> c) {
        collectMetadata(c);
    }

    @Override
    public void afterExecution(MetadataCollectionContext<Object> c) {
        // Does the same work as beforeExecution, so each provider is called twice per mojo
        // execution, once per phase.
        collectMetadata(c);
    }

    private void collectMetadata(MetadataCollectionContext<Object> c) {
        // A fresh wrapper is made on each call. An exception from one provider leaves the loop, so
        // later providers in the list are not called for that phase.
        MetadataContext metadataContext = new MetadataContext(c);
        for (MojoMetadataProvider metadataProvider : metadataProviders) {
            metadataProvider.provideMetadata(metadataContext);
        }
    }

    /**
     * Adapts the internal context to the provider API. The add* methods hold the work, and the
     * raw-typed overrides below delegate to them.
     */
    private static class MetadataContext implements MojoMetadataProvider.Context {
        private final MetadataCollectionContext<?> context;

        private MetadataContext(MetadataCollectionContext<?> context) {
            this.context = context;
        }

        @Override
        public Object getUnderlyingObject() {
            return context.underlyingObject();
        }

        @Override
        public MojoExecution getMojoExecution() {
            return context.mojoExecution();
        }

        @Override
        public MavenProject getProject() {
            return context.getProject();
        }

        @Override
        public MavenSession getSession() {
            return context.getSession();
        }

        @Override
        public void withPlugin(String artifactId, Runnable action) {
            // Runs the action only when the execution's plugin has exactly this artifactId.
            // Objects.equals keeps a null on either side from throwing.
            if (Objects.equals(artifactId, getMojoExecution().getPlugin().getArtifactId())) {
                action.run();
            }
        }

        @Override
        public MojoMetadataProvider.Context skipIfTrue(String... propertyNames) {
            return skipIfTrue(Arrays.asList(propertyNames));
        }

        @Override
        public MojoMetadataProvider.Context skipIfTrue(List<String> propertyNames) {
            // Each property name is forwarded on its own, and the caller's list is only read.
            propertyNames.forEach(context::skipIfPropertyTrue);
            return this;
        }

        public MetadataContext addInputs(Consumer<? super Inputs> action) {
            action.accept(new InputsContext(context.inputs()));
            return this;
        }

        public MetadataContext addOutputs(Consumer<? super Outputs> action) {
            // A reflector over the mojo object is built on every call, so OutputsContext can ask
            // whether a parameter resolved.
            action.accept(new OutputsContext(context.outputs(), MojoParameterReflector.of(context.underlyingObject())));
            return this;
        }

        public MetadataContext addLocalState(Consumer<? super LocalState> action) {
            action.accept(new LocalStateContext(context.localState()));
            return this;
        }

        public MetadataContext addNestedProperty(String propertyName, Consumer<? super MojoMetadataProvider.Context> action) {
            // The child context handed back by the internal context is wrapped again, so the
            // provider's callback sees the same Context API one level down.
            context.nestedProperty(propertyName, c -> action.accept(new MetadataContext(c)));
            return this;
        }

        public MetadataContext addIterableProperty(String propertyName, Consumer<? super MojoMetadataProvider.Context> action) {
            // Children are typed as Object, and each child context passed to the callback is
            // wrapped the same way as a nested one.
            context.iterableProperty(propertyName, Object.class, c -> action.accept(new MetadataContext(c)));
            return this;
        }

        @Override
        public MojoMetadataProvider.Context iterate(String propertyName, Consumer action) {
            return addIterableProperty(propertyName, action);
        }

        @Override
        public MojoMetadataProvider.Context nested(String propertyName, Consumer action) {
            return addNestedProperty(propertyName, action);
        }

        @Override
        public MojoMetadataProvider.Context localState(Consumer action) {
            return addLocalState(action);
        }

        @Override
        public MojoMetadataProvider.Context outputs(Consumer action) {
            return addOutputs(action);
        }

        @Override
        public MojoMetadataProvider.Context inputs(Consumer action) {
            return addInputs(action);
        }

        /**
         * Forwards input declarations; properties and ignore register each name in the order
         * given.
         */
        private static class InputsContext implements Inputs {
            private final MetadataCollectionContext.Inputs inputs;

            private InputsContext(MetadataCollectionContext.Inputs inputs) {
                this.inputs = inputs;
            }

            @Override
            public Inputs properties(String... propertyNames) {
                for (String propertyName : propertyNames) {
                    inputs.addProperty(propertyName);
                }
                return this;
            }

            @Override
            public Inputs property(String propertyName, Object value) {
                inputs.addProperty(propertyName, value);
                return this;
            }

            @Override
            public Inputs fileSet(String propertyName, Consumer<FileSet> action) {
                // The provider configures the wrapper first, and apply then commits the finished
                // spec, so every setting made inside the callback is included.
                FileSetContext fileSetContext = new FileSetContext(inputs.fileSet(propertyName));
                action.accept(fileSetContext);
                fileSetContext.apply();
                return this;
            }

            @Override
            public Inputs fileSet(String propertyName, Object value, Consumer<FileSet> action) {
                // Same as the single-argument form, but the internal file set is created with an
                // explicit value.
                FileSetContext fileSetContext = new FileSetContext(inputs.fileSet(propertyName, value));
                action.accept(fileSetContext);
                fileSetContext.apply();
                return this;
            }

            @Override
            public Inputs ignore(String... propertyNames) {
                for (String propertyName : propertyNames) {
                    inputs.ignoreProperty(propertyName);
                }
                return this;
            }
        }

        private final static class OutputsContext implements Outputs {
            private final MetadataCollectionContext.Outputs outputs;
            private final MojoParameterReflector reflector;

            private OutputsContext(MetadataCollectionContext.Outputs outputs, MojoParameterReflector reflector) {
                this.outputs = outputs;
                this.reflector = reflector;
            }

            @Override
            public Outputs file(String propertyName) {
                // When the reflector reports the parameter as unresolved, the name is recorded as
                // a tracked output rather than a file. directory follows the same rule.
                if (reflector.parameter(propertyName).isUnresolved()) {
                    outputs.addTrackedOutput(propertyName);
                } else {
                    outputs.addFile(propertyName);
                }
                return this;
            }

            @Override
            public Outputs file(String propertyName, Object value) {
                // With an explicit value the reflector is not consulted.
                outputs.addFile(propertyName, value);
                return this;
            }

            @Override
            public Outputs directory(String propertyName) {
                if (reflector.parameter(propertyName).isUnresolved()) {
                    outputs.addTrackedOutput(propertyName);
                } else {
                    outputs.addDirectory(propertyName);
                }
                return this;
            }

            @Override
            public Outputs directory(String propertyName, Object value) {
                outputs.addDirectory(propertyName, value);
                return this;
            }

            @Override
            public Outputs notCacheableBecause(String notCacheable) {
                outputs.addNotCacheable(notCacheable);
                return this;
            }

            @Override
            public Outputs cacheable(String reason) {
                outputs.markCacheable();
                return this;
            }

            @Override
            public Outputs storeEnabled(boolean enabled) {
                outputs.storeEnabled(enabled);
                return this;
            }
        }

        /**
         * Forwards local state file declarations, either by name alone or with an explicit value.
         */
        private final static class LocalStateContext implements LocalState {
            private final MetadataCollectionContext.LocalState localState;

            private LocalStateContext(MetadataCollectionContext.LocalState localState) {
                this.localState = localState;
            }

            @Override
            public LocalState files(String propertyName) {
                localState.addFiles(propertyName);
                return this;
            }

            @Override
            public LocalState files(String propertyName, Object value) {
                localState.addFiles(propertyName, value);
                return this;
            }
        }

        /**
         * Include and exclude calls go straight to the internal files. Normalization, empty
         * directory and line ending settings are kept here until apply.
         */
        private static class FileSetContext implements FileSet {
            private final MetadataCollectionContext.Files files;
            /**
             * Set to RELATIVE_PATH in the constructor. The two nullable settings stay null unless
             * the provider sets them, and are passed to the builder as null in that case.
             */
            private FileSetSpec.NormalizationStrategy normalizationStrategy;
            @Nullable
            private FileSetSpec.EmptyDirectoryHandling emptyDirectoryHandling;
            @Nullable
            private FileSetSpec.LineEndingHandling lineEndingHandling;

            private FileSetContext(MetadataCollectionContext.Files files) {
                this.normalizationStrategy = FileSetSpec.NormalizationStrategy.RELATIVE_PATH;
                this.files = files;
            }

            @Override
            public FileSet includesProperty(String includePropertyName) {
                files.includeProperty(includePropertyName);
                return this;
            }

            @Override
            public FileSet include(List<String> includePatterns) {
                files.include(includePatterns);
                return this;
            }

            @Override
            public FileSet include(String... includePatterns) {
                return include(Arrays.asList(includePatterns));
            }

            @Override
            public FileSet excludesProperty(String excludePropertyName) {
                files.excludeProperty(excludePropertyName);
                return this;
            }

            @Override
            public FileSet exclude(List<String> excludePatterns) {
                files.exclude(excludePatterns);
                return this;
            }

            @Override
            public FileSet exclude(String... excludePatterns) {
                return exclude(Arrays.asList(excludePatterns));
            }

            @Override
            public FileSet normalizationStrategy(NormalizationStrategy normalizationStrategy) {
                // API and internal enums are matched by constant name, so each API constant needs
                // an internal constant of the same name or valueOf throws
                // IllegalArgumentException.
                this.normalizationStrategy = FileSetSpec.NormalizationStrategy.valueOf(normalizationStrategy.name());
                return this;
            }

            @Override
            public FileSet emptyDirectoryHandling(EmptyDirectoryHandling emptyDirectoryHandling) {
                this.emptyDirectoryHandling = FileSetSpec.EmptyDirectoryHandling.valueOf(emptyDirectoryHandling.name());
                return this;
            }

            @Override
            public FileSet lineEndingHandling(LineEndingHandling lineEndingHandling) {
                this.lineEndingHandling = FileSetSpec.LineEndingHandling.valueOf(lineEndingHandling.name());
                return this;
            }

            /**
             * Builds one FileSetSpec from the current settings and hands it to the internal files.
             * Includes and excludes were already forwarded as they were made.
             */
            void apply() {
                files.add(
                    FileSetSpec.builder(normalizationStrategy)
                        .emptyDirectoryHandling(emptyDirectoryHandling)
                        .lineEndingHandling(lineEndingHandling)
                        .build()
                );
            }
        }
    }
}
