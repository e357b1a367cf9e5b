/*
 * Walks a source object's properties through a PropertyAccessor that is built once over that
 * source. Every nested step ends in withValue, which marks the property name as ignored in this
 * context's inputs and opens a child context only for a non-null value. Lists and arrays are
 * walked the same way, with one child per element named by its index.
 */
package com.torronix.maven.extraction;

import com.torronix.maven.caching.internal.extraction.config.MojoProperty;
import com.torronix.maven.extension.internal.dep.com.google.common.reflect.TypeToken;
import com.torronix.maven.mojo.config.property.MojoContext;
import com.torronix.maven.mojo.config.property.PropertyAccessor;

import java.util.Arrays;
import java.util.function.Consumer;

abstract class AbstractMojoContext<T> implements MojoContext<T> {

    protected final T source;
    protected final PropertyAccessor accessor;

    AbstractMojoContext(T source) {
        this.source = source;
        this.accessor = PropertyAccessor.of(source);
    }

    @Override
    public T getSource() {
        return source;
    }

    @Override
    public void forProperty(String propertyName, Consumer<? super MojoContext<?>> action) {
        // An unknown property yields an absent MojoProperty whose applyNested does nothing, so the
        // action is skipped without error.
        accessor.property(propertyName).applyNested(this, action);
    }

    @Override
    public <S> void forTypedProperty(String propertyName, Class<S> type, Consumer<? super MojoContext<S>> action) {
        accessor.property(propertyName, type).applyNested(this, action);
    }

    @Override
    public <S> void forTokenProperty(String propertyName, TypeToken<S> type, Consumer<? super MojoContext<S>> action) {
        accessor.property(propertyName, type).applyNested(this, action);
    }

    @Override
    public <S> void withValue(String propertyName, S value, Consumer<? super MojoContext<S>> action) {
        // The name is marked ignored before the null check, so this also happens when the value is
        // null.
        inputs().ignore(propertyName);

        if (value != null) {
            action.accept(new ContextDelegate<S>(value, this, propertyName));
        }
    }

    @Override
    public <S> void forEachProperty(final String propertyName, Class<S> componentType, Consumer<? super MojoContext<S>> action) {
        MojoProperty<Object> property = accessor.property(propertyName);
        if (!property.isPresent()) {
            return;
        }
        // A present property holding null falls to the array branch; casting null to Object[]
        // gives null, which withValue then skips.
        Object value = property.getValue();
        if (value instanceof Iterable) {
            forIterableProperty(propertyName, (Iterable<?>) value, nestedCtx -> action.accept(castContext(nestedCtx, componentType)));
        } else { // Array
            forArrayProperty(propertyName, (Object[]) value, nestedCtx -> action.accept(castContext(nestedCtx, componentType)));
        }
    }

    @Override
    public <S> void forArrayProperty(String propertyName, S[] items, Consumer<? super MojoContext<S>> action) {
        forIterableProperty(propertyName, items != null ? Arrays.asList(items) : null, action);
    }

    @Override
    public <S> void forIterableProperty(String propertyName, final Iterable<S> items, Consumer<? super MojoContext<S>> action) {
        // Indexes start at 0 and advance past null elements too, which withValue skips; for ["a",
        // null, "b"] the action runs for the children named "0" and "2".
        withValue(propertyName, items, ctx -> {
            int index = 0;
            for (S item : ctx.getSource()) {
                ctx.withValue(String.valueOf(index), item, action);
                index++;
            }
        });
    }

    private static <T, S> MojoContext<S> castContext(MojoContext<T> context, Class<S> componentType) {
        // Only the element is checked: a source that is not a componentType throws
        // ClassCastException here, while the cast of the context itself is unchecked. With
        // Object.class every element passes.
        componentType.cast(context.getSource());
        return (MojoContext<S>) context;
    }
}
