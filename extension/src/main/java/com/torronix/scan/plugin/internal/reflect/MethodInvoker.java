/*
 * Calls one reflectively resolved, accessible method on a given instance and returns the result
 * cast to T. invoke wraps reflective failures, while invokeRaw passes them to the caller.
 */
package com.torronix.scan.plugin.internal.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class MethodInvoker<T> {

    private static final Object[] NO_ARGS = new Object[0];

    private final Method method;

    MethodInvoker(Method method, Class<T> returnType) {
        this.method = method;
    }

    /**
     * An exception thrown by the target method arrives as InvocationTargetException and is
     * rethrown as IllegalStateException with it as the cause.
     */
    public T invoke(Object instance, Object... args) {
        try {
            return invokeRaw(instance, args);
        } catch (IllegalAccessException | InvocationTargetException e) {
            // Should never happen because we call setAccessible(true) on all Methods
            throw new IllegalStateException(String.format("Could not invoke method '%s' of class '%s'.", method, instance.getClass().getName()), e);
        }
    }

    @SuppressWarnings("unchecked")
    public T invokeRaw(Object instance, Object... args) throws IllegalAccessException, InvocationTargetException {
        // A null varargs array is replaced with an empty one; the cast to T is unchecked.
        return (T)method.invoke(instance, args == null ? NO_ARGS : args);
    }

}
