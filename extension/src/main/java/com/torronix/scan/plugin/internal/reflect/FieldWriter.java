/*
 * Writes a value into one reflectively resolved field of a given instance; Reflection finds the
 * field, makes it accessible and checks its declared type before creating this writer.
 */
package com.torronix.scan.plugin.internal.reflect;

import java.lang.reflect.Field;

public final class FieldWriter<T> {

    private final Field field;

    FieldWriter(Field field) {
        this.field = field;
    }

    public void write(Object instance, T value) {
        try {
            field.set(instance, value);
        } catch (IllegalAccessException e) {
            // Should never happen because we call setAccessible(true) on all Fields
            throw new RuntimeException(String.format("Could not write field '%s' of class '%s'.", field, instance.getClass().getName()), e);
        }
    }

}
