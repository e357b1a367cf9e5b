/*
 * Presents a nested view of a parent mojo context: property values and file lists are read from
 * this context's own source object, but every declaration is recorded in the parent under a name
 * prefixed with this context's name. Project, session, execution and file resolver come straight
 * from the parent. Each of the parent's three builders is wrapped once at construction. The
 * wrappers read through the inherited accessor on this context's source and pass writes down with
 * qualified names, so nested declarations end up in the parent's single set of declarations.
 */
package com.torronix.maven.extraction;

import com.torronix.maven.mojo.config.property.FileResolver;
import com.torronix.maven.mojo.config.property.MojoContext;
import com.torronix.maven.mojo.config.property.MojoContext.FileSetBuilder;
import com.torronix.maven.mojo.config.property.MojoContext.InputBuilder;
import com.torronix.maven.mojo.config.property.MojoContext.LocalStateBuilder;
import com.torronix.maven.mojo.config.property.MojoContext.OutputBuilder;
import com.torronix.maven.caching.internal.extraction.config.MojoProperty;
import com.torronix.maven.caching.disabled.Normalizer;
import com.torronix.maven.extension.internal.dep.com.google.common.reflect.TypeToken;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.MojoExecution;
import org.apache.maven.project.MavenProject;

class ContextDelegate<T> extends AbstractMojoContext<T> {

    private final MojoContext<?> parent;
    private final String name;
    private final InputBuilder inputs;
    private final OutputBuilder outputs;
    private final LocalStateBuilder localState;

    ContextDelegate(T source, MojoContext<?> parent, String name) {
        super(source);
        this.parent = parent;
        this.name = name;
        // The parent's builders are fetched once here, so the parent must be able to hand them out
        // when this context is built; inputs(), outputs() and localState() then keep returning
        // these same wrappers.
        this.inputs = new DelegatingPropertyBuilder(parent.inputs());
        this.outputs = new DelegatingFileInputBuilder(parent.outputs());
        this.localState = new DelegatingFileOutputBuilder(parent.localState());
    }

    @Override
    public MojoExecution getMojoExecution() {
        return parent.getMojoExecution();
    }

    @Override
    public MavenProject getProject() {
        return parent.getProject();
    }

    @Override
    public MavenSession getSession() {
        return parent.getSession();
    }

    @Override
    public void addNullProperty(String skipProperty) {
        // The skip property is forwarded qualified, e.g. name "compiler" and property "skip" give
        // "compiler.skip"; what the flag means is left to the parent.
        parent.addNullProperty(qualify(skipProperty));
    }

    @Override
    public InputBuilder inputs() {
        return inputs;
    }

    @Override
    public OutputBuilder outputs() {
        return outputs;
    }

    @Override
    public LocalStateBuilder localState() {
        return localState;
    }

    @Override
    public FileResolver fileResolver() {
        return parent.fileResolver();
    }

    // Prefixes a property name with the name of this nested context.
    private String qualify(String propertyName) {
        return name + "." + propertyName;
    }

    /**
     * Input wrapper: the one-argument and typed property lookups read from this context's source,
     * while value, file-set and ignore declarations are forwarded to the parent's input builder
     * under qualified names.
     */
    private class DelegatingPropertyBuilder implements InputBuilder {
        private final InputBuilder delegate;

        DelegatingPropertyBuilder(InputBuilder parent) {
            this.delegate = parent;
        }

        @Override
        public InputBuilder property(String propertyName) {
            // Reads the property as an untyped value and discards it; the declaration itself
            // happens inside the three-argument overload.
            return property(propertyName, Object.class, v -> {});
        }

        @Override
        public <T> InputBuilder property(String propertyName, Class<T> valueClass, Consumer<T> valueConsumer) {
            // The property is read through this context's accessor and handed this wrapper, not
            // the parent's builder, so any declaration it makes comes back through the qualifying
            // overloads below.
            MojoProperty<T> property = accessor.property(propertyName, valueClass);
            property.asValue(this);
            // The consumer is called only when the property has a value; otherwise it is never
            // invoked.
            if (property.hasValue()) {
                valueConsumer.accept(property.getValue());
            }
            return this;
        }

        @Override
        public InputBuilder property(String propertyName, Object value) {
            delegate.property(qualify(propertyName), value);
            return this;
        }

        @Override
        public FileSetBuilder fileSet(String propertyName) {
            // Hands this wrapper to the property, so the file-set declaration it reaches is the
            // qualifying two-argument overload below.
            return accessor.property(propertyName).asFiles(this);
        }

        @Override
        public FileSetBuilder fileSet(String propertyName, Object files) {
            // The parent's file-set builder is wrapped as well, so pattern lists read from
            // properties use this context's source and withNormalizer returns to this wrapper
            // instead of the parent's input builder.
            return new DelegatingFileSetBuilder(delegate.fileSet(qualify(propertyName), files), this);
        }

        @Override
        public InputBuilder ignore(String propertyName) {
            delegate.ignore(qualify(propertyName));
            return this;
        }
    }

    /**
     * Literal include and exclude lists are forwarded unchanged because patterns are not property
     * names; only property-derived lists and their ignore markers involve this context.
     */
    private class DelegatingFileSetBuilder implements FileSetBuilder {

        private final FileSetBuilder delegate;
        private final DelegatingPropertyBuilder propertyBuilder;

        private DelegatingFileSetBuilder(FileSetBuilder delegate, DelegatingPropertyBuilder propertyBuilder) {
            this.delegate = delegate;
            this.propertyBuilder = propertyBuilder;
        }

        @Override
        public FileSetBuilder includes(List<String> includes) {
            delegate.includes(includes);
            return this;
        }

        @Override
        public FileSetBuilder includesFromProperty(String includePropertyName) {
            // The list is read from this context's source, and its property is ignored under the
            // qualified name.
            accessor.property(includePropertyName, new TypeToken<List<String>>(){}).asIncludes(this);
            propertyBuilder.ignore(includePropertyName);
            return this;
        }

        @Override
        public FileSetBuilder excludes(List<String> excludes) {
            delegate.excludes(excludes);
            return this;
        }

        @Override
        public FileSetBuilder excludesFromProperty(String excludePropertyName) {
            accessor.property(excludePropertyName, new TypeToken<List<String>>(){}).asExcludes(this);
            // Same as the include case: the list is read locally and the property is ignored as
            // prefix.name in the parent.
            propertyBuilder.ignore(excludePropertyName);
            return this;
        }

        @Override
        public InputBuilder withNormalizer(Normalizer normalization) {
            delegate.withNormalizer(normalization);
            // Finishing the file set returns to the nested input wrapper, so further chained
            // declarations stay qualified.
            return propertyBuilder;
        }
    }

    /**
     * Output wrapper: file and directory names and value keys are qualified, while reasons,
     * messages, callbacks and conditions are forwarded as given because they are not property
     * names.
     */
    private class DelegatingFileInputBuilder implements OutputBuilder {
        private final OutputBuilder delegate;

        DelegatingFileInputBuilder(OutputBuilder parent) {
            this.delegate = parent;
        }

        @Override
        public OutputBuilder file(String propertyName) {
            // Reads the property from this context's source and hands this wrapper to it, so a
            // resulting declaration lands in file(name, file) and gets qualified.
            accessor.property(propertyName).asFile(this);
            return this;
        }

        @Override
        public OutputBuilder file(String propertyName, Object file) {
            delegate.file(qualify(propertyName), file);
            return this;
        }

        @Override
        public OutputBuilder directory(String propertyName) {
            accessor.property(propertyName).asDirectory(this);
            return this;
        }

        @Override
        public OutputBuilder directory(String propertyName, Object directory) {
            delegate.directory(qualify(propertyName), directory);
            return this;
        }

        @Override
        public OutputBuilder onLoad(Runnable onLoad) {
            delegate.onLoad(onLoad);
            return this;
        }

        @Override
        public OutputBuilder notCacheable(String reason) {
            delegate.notCacheable(reason);
            return this;
        }

        @Override
        public OutputBuilder value(String property, String value) {
            // Value keys are qualified like other property names, e.g. "mode" in context
            // "compiler" becomes "compiler.mode".
            delegate.value(qualify(property), value);
            return this;
        }

        @Override
        public OutputBuilder notSupported(String message) {
            delegate.notSupported(message);
            return this;
        }

        @Override
        public OutputBuilder clearIfNotSupported() {
            delegate.clearIfNotSupported();
            return this;
        }

        @Override
        public OutputBuilder notCacheableIf(String reason, Supplier<Boolean> condition) {
            delegate.notCacheableIf(reason, condition);
            return this;
        }
    }

    /**
     * Local-state wrapper: the one-argument form reads through this context's source, and the
     * two-argument form qualifies the name before passing it to the parent.
     */
    private class DelegatingFileOutputBuilder implements LocalStateBuilder {
        private final LocalStateBuilder delegate;

        DelegatingFileOutputBuilder(LocalStateBuilder parent) {
            this.delegate = parent;
        }

        @Override
        public LocalStateBuilder files(String name) {
            accessor.property(name).asLocalState(this);
            return this;
        }

        @Override
        public LocalStateBuilder files(String name, Object files) {
            delegate.files(qualify(name), files);
            return this;
        }
    }
}
