/*
 * Reads named properties from any wrapped object by reflection and converts each result to a
 * requested type. A read tries a bean getter first, then a field with that name, then a
 * no-argument method named exactly like the property. Only when all three lookups fail does the
 * caller get PropertyValue.missing instead of an exception. Every value passes through convert,
 * which leaves null alone, turns iterables, arrays and single values into lists, builds
 * CommandLine instances from strings, iterables, maps or string arrays, and otherwise casts.
 */
package com.torronix.maven.cache.support;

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

import com.torronix.maven.build.cache.normalization.CommandLine;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class PropertyAccessor {
    /**
     * The object that every read and invocation goes to; set once through wrap.
     */
    private Object target;

    private PropertyAccessor(Object target) {
        this.target = target;
    }

    public static PropertyAccessor wrap(Object target) {
        return new PropertyAccessor(target);
    }

    public PropertyValue<Object> getProperty(String propertyName) {
        return getProperty(propertyName, Object.class);
    }

    /**
     * Reads with List as the target type, so convert normalizes whatever the property holds: an
     * array or iterable becomes a list, and any other non-null value becomes a one-element list.
     */
    public PropertyValue<List<?>> getListProperty(String propertyName) {
        try {
            return PropertyValue.of(propertyName, readProperty(propertyName, List.class));
        } catch (NoSuchMethodException e) {
            // Only NoSuchMethodException, the failure left after all three lookups, maps to
            // missing; ClassCastException from conversion and RuntimeException wrapping an error
            // inside the target's accessor still propagate.
            return PropertyValue.missing(propertyName);
        }
    }

    public <T> PropertyValue<T> getProperty(String propertyName, Class<T> valueClass) {
        try {
            return PropertyValue.of(propertyName, readProperty(propertyName, valueClass));
        } catch (NoSuchMethodException e) {
            return PropertyValue.missing(propertyName);
        }
    }

    public <T> PropertyValue<T> getProperty(String propertyName, TypeToken<T> valueClass) {
        try {
            // Only the raw class reaches readProperty, so the token's type arguments are not
            // checked; a List<String> token accepts any list.
            return PropertyValue.of(propertyName, (T)readProperty(propertyName, valueClass.getRawType()));
        } catch (NoSuchMethodException e) {
            return PropertyValue.missing(propertyName);
        }
    }

    /**
     * Lookup order for property "name": getName() (isName() first for boolean targets), then field
     * "name", then method name().
     */
    private <T> T readProperty(String propertyName, Class<T> valueClass) throws NoSuchMethodException {
        try {
            return readGetter(propertyName, valueClass);
        } catch (NoSuchMethodException nsme) {
            return readFieldOrGetter(propertyName, valueClass);
        }
    }

    private <T> T readField(String fieldName, Class<T> valueClass) throws java.lang.NoSuchFieldException {
        try {
            // The true argument forces access, so private fields are read too. commons-lang3
            // reports a field it cannot find with IllegalArgumentException, which becomes
            // NoSuchFieldException so readFieldOrGetter falls through to the method lookup.
            Object value = FieldUtils.readField(target, fieldName, true);
            return convert(value, valueClass);
        } catch (IllegalArgumentException e) {
            throw new NoSuchFieldException(e.getMessage());
        } catch (IllegalAccessException e) {
            // Should not happen as we have set field accessible
            throw new RuntimeException(e);
        }
    }

    private <T> T readFieldOrGetter(String propertyName, Class<T> valueClass) throws NoSuchMethodException {
        try {
            return readField(propertyName, valueClass);
        } catch (java.lang.NoSuchFieldException nsfe) {
            return invokeNoArgMethod(propertyName, valueClass);
        }
    }

    private <T> T readGetter(String propertyName, Class<T> valueClass) throws NoSuchMethodException {
        // Primitives.unwrap maps Boolean.class to boolean.class and returns any non-wrapper type
        // unchanged, so both boolean and Boolean requests try the "is" prefix before "get".
        if ((Class) Primitives.unwrap(valueClass) == boolean.class) {
            try {
                return invokeMethod(accessorName("is", propertyName), valueClass);
            } catch (NoSuchMethodException e1) {
                return invokeMethod(accessorName("get", propertyName), valueClass);
            }
        }
        return invokeMethod(accessorName("get", propertyName), valueClass);
    }

    private static String accessorName(String prefix, String propertyName) {
        // Upper-cases only the first character, e.g. ("get", "enabled") gives "getEnabled"; an
        // empty property name makes substring(0, 1) throw StringIndexOutOfBoundsException.
        return prefix + propertyName.substring(0, 1).toUpperCase() + propertyName.substring(1);
    }

    private <T> T invokeNoArgMethod(String methodName, Class<T> returnType) throws NoSuchMethodException {
        return invokeMethod(methodName, returnType);
    }

    /**
     * args select an overload through MethodUtils, and with forceAccess true, non-public methods
     * are found as well; a method that does not exist surfaces as NoSuchMethodException.
     */
    public <T> T invokeMethod(String methodName, Class<T> returnType, Object... args) throws NoSuchMethodException {
        try {
            Object value = MethodUtils.invokeMethod(target, true, methodName, args);
            return convert(value, returnType);
        } catch (IllegalAccessException e) {
            // Should not happen as we have set the method accessible
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            // An exception thrown inside the invoked method is taken out of
            // InvocationTargetException and rethrown as the cause of a RuntimeException.
            throw new RuntimeException(e.getTargetException());
        }
    }

    private <T> T convert(Object value, Class<T> returnType) {
        if (value == null) {
            return null;
        }

        // The List and CommandLine checks come before the cast, so those targets never go through
        // returnType.cast.
        if (List.class.isAssignableFrom(returnType)) {
            return toList(value);
        }

        if (CommandLine.class.isAssignableFrom(returnType)) {
            return (T)toCommandLine(value);
        }

        // A value of an unrelated type fails here with ClassCastException, e.g. an Integer read as
        // String.
        return returnType.cast(value);
    }

    private CommandLine toCommandLine(Object value) {
        // The casts below are unchecked, so elements of an iterable, array or map are not verified
        // to be strings at this point.
        if (value instanceof String) {
            return CommandLine.fromString((String) value);
        } else if (value instanceof Iterable) {
            return CommandLine.fromIterable((Iterable<String>) value);
        } else if (value instanceof Map) {
            return CommandLine.fromMap((Map<String, String>) value);
        } else if (value instanceof String[]) {
            return CommandLine.fromArray((String[]) value);
        } else {
            throw new IllegalArgumentException(String.format("Could not convert '%s' to a command line.", value));
        }
    }

    private <T> T toList(Object value) {
        // Iterables are copied into an ImmutableList, so later changes to the source do not show
        // through; Guava's copy throws NullPointerException on a null element.
        if (value instanceof Iterable) {
            return (T)ImmutableList.copyOf((Iterable<?>) value);
        }

        if (value.getClass().isArray()) {
            return (T)arrayToList(value);
        }
        // Any other non-null value, e.g. the String "x", becomes the one-element list ["x"].
        return (T)Collections.singletonList(value);
    }

    private static List<?> arrayToList(Object value) {
        // Primitive arrays cannot be cast to Object[], so each primitive kind gets a boxed Guava
        // list view, e.g. int[]{1, 2} becomes [1, 2] of Integer; unlike the iterable case, these
        // views are backed by the original array.
        if (value instanceof boolean[]) {
            return Booleans.asList((boolean[]) value);
        } else if (value instanceof char[]) {
            return Chars.asList((char[]) value);
        } else if (value instanceof byte[]) {
            return Bytes.asList((byte[]) value);
        } else if (value instanceof short[]) {
            return Shorts.asList((short[]) value);
        } else if (value instanceof int[]) {
            return Ints.asList((int[]) value);
        } else if (value instanceof long[]) {
            return Longs.asList((long[]) value);
        } else if (value instanceof float[]) {
            return Floats.asList((float[]) value);
        } else if (value instanceof double[]) {
            return Doubles.asList((double[]) value);
        } else {
            // Every other array holds references, and Arrays.asList gives a fixed-size view over
            // it.
            return Arrays.asList((Object[]) value);
        }
    }
}
