/*
 * Resolves fields and methods by name on a class or its superclasses and makes them accessible. It
 * checks their declared type against a requested type and wraps them in accessors, writers or
 * invokers. Required lookups throw IllegalStateException when a member is absent or incompatible;
 * optionalMethodInvoker returns null instead. Only the superclass chain is searched, never
 * interfaces.
 */
package com.torronix.scan.plugin.internal.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

public final class Reflection {

    public static <T> FieldAccessor<T> fieldAccessor(Class<?> clazz, String fieldName, Class<T> type) {
        Field field = findField(clazz, fieldName);
        // For example, requesting Integer.class for an int field fails, because Integer is not
        // assignable from int.class, while int.class or Object.class passes.
        if (!isTypeCompatible(type, field.getType())) {
            throw new IllegalStateException(String.format("Type of field '%s' is not compatible with '%s'.", field.toGenericString(), type));
        }
        return new FieldAccessor<T>(field, type);
    }

    public static <T> FieldWriter<T> fieldWriter(Class<?> clazz, String fieldName, Class<T> type) {
        Field field = findField(clazz, fieldName);
        if (!isTypeCompatible(type, field.getType())) {
            throw new IllegalStateException(String.format("Type of field '%s' is not compatible with '%s'.", field.toGenericString(), type));
        }
        return new FieldWriter<T>(field);
    }

    private static Field findField(Class<?> clazz, String fieldName) {
        String className = clazz.getName();

        // Walks from clazz up through its superclasses, so a field declared in a subclass shadows
        // a same-named one above it. The original class name is kept for the error message.
        while (true) {
            final Field field;
            try {
                field = clazz.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                clazz = clazz.getSuperclass();
                if (clazz == null) {
                    throw new IllegalStateException(String.format("The field '%s#%s' was not found.", className, fieldName));
                }
            }
        }
    }

    public static <T> MethodInvoker<T> methodInvoker(Class<?> clazz, String methodName, Class<T> returnType, Class<?>... paramTypes) {
        Method method = findMethod(clazz, methodName, paramTypes);
        if (method == null) {
            throw new IllegalStateException(String.format("The method '%s#%s' was not found with param types: '%s'.", clazz.getName(), methodName, Arrays.deepToString(paramTypes)));
        }
        if (!isTypeCompatible(returnType, method.getReturnType())) {
            throw new IllegalStateException(String.format("Return type of '%s' is not compatible with '%s'.", method.toGenericString(), returnType));
        }
        return new MethodInvoker<T>(method, returnType);
    }

    /**
     * Returns null when the method is missing or its return type is incompatible, letting callers
     * probe for methods that may not exist.
     */
    public static <T> MethodInvoker<T> optionalMethodInvoker(Class<?> clazz, String methodName, Class<T> returnType, Class<?>... paramTypes) {
        Method method = findMethod(clazz, methodName, paramTypes);
        if (method != null && isTypeCompatible(returnType, method.getReturnType())) {
            return new MethodInvoker<T>(method, returnType);
        }
        return null;
    }

    private static Method findMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
        while (true) {
            try {
                // Parameter types must match the declaration exactly, and the nearest declaration
                // in the superclass chain wins.
                Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                clazz = clazz.getSuperclass();
                if (clazz == null) {
                    return null;
                }
            }
        }
    }

    private static <T, U> boolean isTypeCompatible(Class<T> target, Class<U> value) {
        // Object.class is accepted for any type because isAssignableFrom is false for primitive
        // and void types against Object. Otherwise the declared type must be the target or a
        // subtype of it.
        return target == Object.class || target.isAssignableFrom(value);
    }

}
