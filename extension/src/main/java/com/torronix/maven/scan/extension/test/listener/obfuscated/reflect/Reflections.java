/*
 * Looks up a declared method by name and exact parameter types, first on the class and then on
 * each superclass in turn, makes it accessible, and checks its return type before wrapping it in
 * ReflectionMethod. findMethod throws IllegalStateException when the lookup or the check fails,
 * while tryFindMethod returns null instead.
 */
package com.torronix.maven.scan.extension.test.listener.obfuscated.reflect;

import java.lang.reflect.Method;
import java.util.Arrays;

public final class Reflections {

    public static <T> ReflectionMethod<T> findMethod(Class<?> clazz, String name, Class<T> returnClass, Class<?>... params) {
        Method method = lookupMethod(clazz, name, params);
        if (method == null) {
            throw new IllegalStateException(String.format("The method '%s#%s' was not found with param types: '%s'.", clazz.getName(), name, Arrays.deepToString(params)));
        }
        if (!isCompatibleReturnType(returnClass, method.getReturnType())) {
            throw new IllegalStateException(String.format("Return type of '%s' is not compatible with '%s'.", method.toGenericString(), returnClass));
        }
        return new ReflectionMethod<>(method, returnClass);
    }

    public static <T> ReflectionMethod<T> tryFindMethod(Class<?> clazz, String name, Class<T> returnClass, Class<?>... params) {
        Method method = lookupMethod(clazz, name, params);
        if (method == null || !isCompatibleReturnType(returnClass, method.getReturnType())) {
            return null;
        }
        return new ReflectionMethod<>(method, returnClass);
    }

    /**
     * Follows getSuperclass only, so a method declared only on an interface is not found; the
     * search returns null once it passes Object.
     */
    private static Method lookupMethod(Class<?> clazz, String name, Class<?>... params) {
        Class<?> currentClass = clazz;
        while (true) {
            try {
                Method method = currentClass.getDeclaredMethod(name, params);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                currentClass = currentClass.getSuperclass();
                if (currentClass == null) {
                    return null;
                }
            }
        }
    }

    /**
     * Object accepts any return type, including primitives and void; otherwise boxing is not
     * considered, so Integer rejects a method returning int, while Number accepts one returning
     * Integer.
     */
    private static <T, U> boolean isCompatibleReturnType(Class<T> returnClass, Class<U> methodReturnClass) {
        return returnClass == Object.class || returnClass.isAssignableFrom(methodReturnClass);
    }

}
