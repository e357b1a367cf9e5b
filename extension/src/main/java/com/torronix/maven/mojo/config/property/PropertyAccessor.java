/*
 * Reads a named property from an arbitrary object by reflection and wraps the result as a
 * MojoProperty. A lookup tries a getter first (isX then getX for boolean types, getX otherwise),
 * then a field of that name, then a method named exactly like the property. The result is absent
 * only when all of these are missing. Found values are converted to the requested type: iterables
 * and arrays become Lists, several shapes become a CommandLine, and anything else is cast.
 */
package com.torronix.maven.mojo.config.property;

import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableList;
import com.torronix.maven.extension.internal.dep.com.google.common.primitives.Booleans;
import com.torronix.maven.extension.internal.dep.com.google.common.primitives.Bytes;
import com.torronix.maven.extension.internal.dep.com.google.common.primitives.Chars;
import com.torronix.maven.extension.internal.dep.com.google.common.primitives.Doubles;
import com.torronix.maven.extension.internal.dep.com.google.common.primitives.Floats;
import com.torronix.maven.extension.internal.dep.com.google.common.primitives.Ints;
import com.torronix.maven.extension.internal.dep.com.google.common.primitives.Longs;
import com.torronix.maven.extension.internal.dep.com.google.common.primitives.Primitives;
import com.torronix.maven.extension.internal.dep.com.google.common.primitives.Shorts;
import com.torronix.maven.extension.internal.dep.com.google.common.reflect.TypeToken;
import com.torronix.maven.extension.internal.dep.org.apache.commons.lang3.reflect.FieldUtils;
import com.torronix.maven.extension.internal.dep.org.apache.commons.lang3.reflect.MethodUtils;
import com.torronix.maven.caching.disabled.CommandLine;
import com.torronix.maven.caching.internal.extraction.config.MojoProperty;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class PropertyAccessor {

    /**
     * The object every lookup reads from; fields and methods are read with forced access, so
     * private members are reached too.
     */
    private Object target;

    private PropertyAccessor(Object object) {
        this.target = object;
    }

    public static PropertyAccessor of(Object object) {
        return new PropertyAccessor(object);
    }

    public MojoProperty<Object> property(String propertyName) {
        return property(propertyName, Object.class);
    }

    public MojoProperty<List<?>> listProperty(String propertyName) {
        try {
            // Converting with List.class turns any value into a list: an array or Iterable is
            // copied or wrapped, a single value becomes a one-element list, and null stays null.
            return MojoProperty.present(propertyName, readValue(propertyName, List.class));
        } catch (NoSuchMethodException e) {
            return MojoProperty.absent(propertyName);
        }
    }

    public <T> MojoProperty<T> property(String propertyName, Class<T> type) {
        try {
            // Only a missing member turns into absent; a value of the wrong type throws
            // ClassCastException from convertValue, and an exception inside the getter is rethrown
            // as a RuntimeException.
            return MojoProperty.present(propertyName, readValue(propertyName, type));
        } catch (NoSuchMethodException e) {
            return MojoProperty.absent(propertyName);
        }
    }

    public <T> MojoProperty<T> property(String propertyName, TypeToken<T> type) {
        try {
            // Only the raw type drives conversion, so a TypeToken of List<String> converts as List
            // and the element types are not checked.
            return MojoProperty.present(propertyName, readValue(propertyName, (Class<T>) type.getRawType()));
        } catch (NoSuchMethodException e) {
            return MojoProperty.absent(propertyName);
        }
    }

    private <T> T readValue(String propertyName, Class<T> type) throws NoSuchMethodException {
        try {
            return readGetter(propertyName, type);
        } catch (NoSuchMethodException nsme) {
            // A missing getter does not end the lookup: the field, then a method named after the
            // property, are tried before NoSuchMethodException reaches the caller.
            return readFieldOrGetter(propertyName, type);
        }
    }

    private <T> T readField(String propertyName, Class<T> type) throws NoSuchFieldException {
        Object value;
        try {
            value = FieldUtils.readField(target, propertyName, true);
        } catch (IllegalArgumentException e) {
            // FieldUtils reports a missing field with IllegalArgumentException; turning it into
            // NoSuchFieldException lets readFieldOrGetter fall through to the method lookup.
            throw new NoSuchFieldException(e.getMessage());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return convertValue(value, type);
    }

    private <T> T readFieldOrGetter(String propertyName, Class<T> type) throws NoSuchMethodException {
        try {
            return readField(propertyName, type);
        } catch (NoSuchFieldException nsfe) {
            return readMethod(propertyName, type);
        }
    }

    private <T> T readGetter(String propertyName, Class<T> type) throws NoSuchMethodException {
        // Boolean and boolean both unwrap to boolean; for example, property "skip" read as
        // Boolean.class tries isSkip and then getSkip.
        if (Primitives.unwrap(type) == boolean.class) {
            try {
                return invokeMethod(accessorName("is", propertyName), type);
            } catch (NoSuchMethodException e) {
                return invokeMethod(accessorName("get", propertyName), type);
            }
        } else {
            return invokeMethod(accessorName("get", propertyName), type);
        }
    }

    private static String accessorName(String prefix, String propertyName) {
        // Only the first character is upper-cased: "outputDirectory" with "get" gives
        // getOutputDirectory.
        return prefix + propertyName.substring(0, 1).toUpperCase() + propertyName.substring(1);
    }

    private <T> T readMethod(String methodName, Class<T> type) throws NoSuchMethodException {
        return invokeMethod(methodName, type);
    }

    public <T> T invokeMethod(String methodName, Class<T> type, Object... args) throws NoSuchMethodException {
        try {
            // Property reads pass no args, so only no-argument methods match; MethodUtils throws
            // NoSuchMethodException when no matching method exists, which is how callers learn
            // that a member is missing.
            Object value = MethodUtils.invokeMethod(target, true, methodName, args);
            return convertValue(value, type);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            // The method's own exception is unwrapped from InvocationTargetException before being
            // rethrown.
            throw new RuntimeException(e.getTargetException());
        }
    }

    private <T> T convertValue(Object value, Class<T> type) {
        if (value == null) {
            return null;
        }

        // The List and CommandLine checks come before the plain cast because these conversions
        // build a new object, whereas type.cast only checks the existing one.
        if (List.class.isAssignableFrom(type)) {
            return toList(value);
        }

        if (CommandLine.class.isAssignableFrom(type)) {
            return (T) toCommandLine(value);
        }

        return type.cast(value);
    }

    private CommandLine toCommandLine(Object value) {
        if (value instanceof String) {
            return CommandLine.fromString((String) value);
        }
        if (value instanceof Iterable) {
            return CommandLine.fromIterable((Iterable) value);
        }
        if (value instanceof Map) {
            return CommandLine.fromMap((Map) value);
        }
        if (value instanceof String[]) {
            return CommandLine.fromArray((String[]) value);
        }
        // Any other value, such as a number, cannot become a command line and fails here.
        throw new IllegalArgumentException(String.format("Could not convert '%s' to a command line.", value));
    }

    private <T> T toList(Object value) {
        if (value instanceof Iterable) {
            // ImmutableList.copyOf takes a snapshot of the iterable and rejects null elements with
            // NullPointerException.
            return (T) ImmutableList.copyOf((Iterable) value);
        } else if (value.getClass().isArray()) {
            return (T) arrayToList(value);
        } else {
            return (T) Collections.singletonList(value);
        }

    }

    private static List<?> arrayToList(Object array) {
        // Primitive arrays cannot be cast to Object[], so each kind is wrapped by its Guava
        // helper; for example int[]{1, 2} becomes a List of Integer 1 and 2, while object arrays
        // go through Arrays.asList.
        if (array instanceof boolean[]) {
            return Booleans.asList((boolean[]) array);
        } else if (array instanceof char[]) {
            return Chars.asList((char[]) array);
        } else if (array instanceof byte[]) {
            return Bytes.asList((byte[]) array);
        } else if (array instanceof short[]) {
            return Shorts.asList((short[]) array);
        } else if (array instanceof int[]) {
            return Ints.asList((int[]) array);
        } else if (array instanceof long[]) {
            return Longs.asList((long[]) array);
        } else if (array instanceof float[]) {
            return Floats.asList((float[]) array);
        } else if (array instanceof double[]) {
            return Doubles.asList((double[]) array);
        } else {
            return Arrays.asList((Object[]) array);
        }
    }

}
