/*
 * Reads one reflectively resolved field from a given instance and returns its value typed as T;
 * Reflection creates it after checking type compatibility.
 */
package com.torronix.scan.plugin.internal.reflect;

import java.lang.reflect.Field;

public final class FieldAccessor<T> {

    private final Field field;
    private final Class<T> fieldType;

    FieldAccessor(Field field, Class<T> type) {
        this.field = field;
        this.fieldType = type;
    }

    @SuppressWarnings("unchecked")
    public T read(Object instance) {
        final Object value;
        try {
            value = field.get(instance);
        } catch (IllegalAccessException e) {
            // Should never happen because we call setAccessible(true) on all Fields
            throw new RuntimeException(String.format("Could not read field '%s' of class '%s'.", field, instance.getClass().getName()), e);
        }

        // Class.cast rejects boxed values when T is a primitive class such as int.class, so
        // primitive fields use an unchecked cast of the boxed value instead.
        return fieldType.isPrimitive() ? (T)value : fieldType.cast(value);
    }

}
