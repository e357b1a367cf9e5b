/*
 * Wraps the outcome of reading one named property so that callers can act on it without branching.
 * A present result carries a value that may be null, and an absent one means the property could
 * not be found. Present instances forward each as-method to the matching builder call with their
 * name and value. Absent instances make those methods no-ops, return themselves from map and
 * filter, and throw only when getValue is read. Equality is by name plus value for present results
 * and by name alone for absent ones.
 */
package com.torronix.maven.caching.internal.extraction.config;

import com.torronix.maven.extension.internal.dep.com.google.common.base.Preconditions;
import com.torronix.maven.caching.disabled.Normalizer;
import com.torronix.maven.mojo.config.property.MojoContext;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Result of looking up a named property. It is either present, holding a value that may be null,
 * or absent when the source has no such property. The as and apply methods act only for present
 * properties, so callers need no isPresent check.
 */
public abstract class MojoProperty<T> {

    public static <T> MojoProperty<T> present(String name, T value) {
        return new PresentProperty<>(name, value);
    }

    public static <T> MojoProperty<T> absent(String name) {
        // The single AbsentProperty class is typed as MojoProperty<Object>, so it is cast to
        // whatever T the caller asks for; the cast is harmless because an absent property never
        // hands out a value.
        return (MojoProperty<T>) new AbsentProperty(name);
    }

    final String name;

    private MojoProperty(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract T getValue();

    /**
     * On an absent property the first getValue call already throws the unknown-property
     * RuntimeException, so the checkState message is reached only for a present property that
     * holds null.
     */
    public T getRequiredValue() {
        Preconditions.checkState(getValue() != null, "value of '" + name + "' is null");
        return getValue();
    }

    public abstract boolean isPresent();

    /**
     * True for a present property whose value is not null.
     */
    public boolean hasValue() {
        // isPresent is checked first because getValue on an absent property throws instead of
        // returning null.
        return isPresent() && getValue() != null;
    }

    public abstract <U> MojoProperty<U> map(Function<? super T, ? extends U> mapper);

    public abstract MojoProperty<T> filter(Predicate<? super T> predicate);

    public abstract boolean matches(Predicate<? super T> predicate);

    public abstract void asValue(MojoContext.InputBuilder ctx);

    public abstract MojoContext.FileSetBuilder asFiles(MojoContext.InputBuilder ctx);

    public abstract void asFile(MojoContext.OutputBuilder ctx);

    public abstract void asDirectory(MojoContext.OutputBuilder ctx);

    public abstract void asLocalState(MojoContext.LocalStateBuilder ctx);

    public abstract void ignoreIn(MojoContext.InputBuilder ctx);

    public abstract void asIncludes(MojoContext.FileSetBuilder ctx);

    public abstract void asExcludes(MojoContext.FileSetBuilder ctx);

    public abstract <S> void applyNested(MojoContext<S> ctx, Consumer<? super MojoContext<T>> action);

    /**
     * Holds a value read from an existing property; a null value still counts as present, so the
     * as-methods below still pass the name and null to the builders.
     */
    private final static class PresentProperty<T> extends MojoProperty<T> {

        private final T value;

        private PresentProperty(String name, T value) {
            super(name);
            this.value = value;
        }

        @Override
        public T getValue() {
            return value;
        }

        @Override
        public boolean isPresent() {
            return true;
        }

        @Override
        public <U> MojoProperty<U> map(Function<? super T, ? extends U> mapper) {
            // A null value is passed through without calling the mapper, so mappers never receive
            // null; the cast holds because a null value fits any U.
            if (value == null) {
                return (MojoProperty<U>) this;
            }
            return new PresentProperty<>(name, mapper.apply(value));
        }

        @Override
        public MojoProperty<T> filter(Predicate<? super T> predicate) {
            // Null values pass, and a rejected value becomes a present property holding null
            // rather than an absent one; for example filter(s -> !s.isEmpty()) on "" yields a
            // result with isPresent true and hasValue false.
            if (value == null || predicate.test(value)) {
                return this;
            }
            return new PresentProperty<>(name, null);
        }

        @Override
        public boolean matches(Predicate<? super T> predicate) {
            // Unlike filter, this hands a null value to the predicate, so the predicate must
            // accept null.
            return predicate.test(value);
        }

        @Override
        public void asValue(MojoContext.InputBuilder ctx) {
            ctx.property(name, value);
        }

        @Override
        public MojoContext.FileSetBuilder asFiles(MojoContext.InputBuilder ctx) {
            return ctx.fileSet(name, value);
        }

        @Override
        public void asFile(MojoContext.OutputBuilder ctx) {
            ctx.file(name, value);
        }

        @Override
        public void asDirectory(MojoContext.OutputBuilder ctx) {
            ctx.directory(name, value);
        }

        @Override
        public void asLocalState(MojoContext.LocalStateBuilder ctx) {
            ctx.files(name, value);
        }

        @Override
        public void ignoreIn(MojoContext.InputBuilder ctx) {
            ctx.ignore(name);
        }

        @Override
        public void asIncludes(MojoContext.FileSetBuilder ctx) {
            if (value != null) {
                // The value must be a List of pattern strings for this cast; a null value adds no
                // patterns.
                ctx.includes((List<String>) value);
            }
        }

        @Override
        public void asExcludes(MojoContext.FileSetBuilder ctx) {
            if (value != null) {
                ctx.excludes((List<String>) value);
            }
        }

        @Override
        public <S> void applyNested(MojoContext<S> ctx, Consumer<? super MojoContext<T>> action) {
            // Leaves the decision to the context: in AbstractMojoContext, withValue marks the name
            // as ignored and runs the action only for a non-null value.
            ctx.withValue(name, value, action);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // The getClass check keeps the two kinds apart, so present("x", null) is not equal to
            // absent("x").
            if (o == null || getClass() != o.getClass()) return false;
            PresentProperty<?> that = (PresentProperty<?>) o;
            return Objects.equals(name, that.name)
                   && Objects.equals(value, that.value);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, value);
        }
    }

    /**
     * Stands for a property that no getter, field or method could supply; each query below gives a
     * neutral answer instead of reading a value.
     */
    private final static class AbsentProperty extends MojoProperty<Object> {

        private AbsentProperty(String name) {
            super(name);
        }

        @Override
        public Object getValue() {
            // Reading the value of an unknown property is an error; isPresent or hasValue is the
            // way to test first.
            throw new RuntimeException(String.format("Mojo property '%s' is unknown.", name));
        }

        @Override
        public boolean isPresent() {
            return false;
        }

        @Override
        public <U> MojoProperty<U> map(Function<? super Object, ? extends U> mapper) {
            return (MojoProperty<U>) this;
        }

        @Override
        public MojoProperty<Object> filter(Predicate<? super Object> predicate) {
            return this;
        }

        @Override
        public boolean matches(Predicate<? super Object> predicate) {
            return false;
        }

        @Override
        public void asValue(MojoContext.InputBuilder ctx) {
            // Intentional no-op
        }

        @Override
        public MojoContext.FileSetBuilder asFiles(MojoContext.InputBuilder ctx) {
            // Returns a builder that swallows every call but keeps the chain shape, so code such
            // as asFiles(ctx).includes(list).withNormalizer(n) runs unchanged for an unknown
            // property and still ends on the caller's InputBuilder.
            return new NoOpFileSetBuilder(ctx);
        }

        @Override
        public void asFile(MojoContext.OutputBuilder ctx) {
            // Intentional no-op
        }

        @Override
        public void asDirectory(MojoContext.OutputBuilder ctx) {
            // Intentional no-op
        }

        @Override
        public void asLocalState(MojoContext.LocalStateBuilder ctx) {
            // Intentional no-op
        }

        @Override
        public void ignoreIn(MojoContext.InputBuilder ctx) {
            // Intentional no-op
        }

        @Override
        public void asIncludes(MojoContext.FileSetBuilder ctx) {
            // Does nothing
        }

        @Override
        public void asExcludes(MojoContext.FileSetBuilder ctx) {
            // Does nothing
        }

        /**
         * Skipping the action is how forProperty leaves out nested configuration for unknown
         * properties; unlike a present null value, the name is not marked as ignored either.
         */
        @Override
        public <S> void applyNested(MojoContext<S> ctx, Consumer<? super MojoContext<Object>> action) {
            // Does nothing
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            AbsentProperty that = (AbsentProperty) o;
            return Objects.equals(name, that.name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name);
        }

        private static class NoOpFileSetBuilder implements MojoContext.FileSetBuilder {

            /**
             * The InputBuilder that asFiles received, kept only so that withNormalizer can return
             * it.
             */
            private final MojoContext.InputBuilder parent;

            private NoOpFileSetBuilder(MojoContext.InputBuilder parent) {
                this.parent = parent;
            }

            @Override
            public MojoContext.FileSetBuilder includes(List<String> includes) {
                return this;
            }

            @Override
            public MojoContext.FileSetBuilder includesFromProperty(String includePropertyName) {
                return this;
            }

            @Override
            public MojoContext.FileSetBuilder excludes(List<String> excludes) {
                return this;
            }

            @Override
            public MojoContext.FileSetBuilder excludesFromProperty(String excludePropertyName) {
                return this;
            }

            @Override
            public MojoContext.InputBuilder withNormalizer(Normalizer normalization) {
                // Returning the parent keeps the FileSetBuilder contract, under which
                // withNormalizer ends the chain on the InputBuilder.
                return parent;
            }
        }

    }

}
