/*
 * Wraps a reflective Method so it can be invoked in one call: invoke turns access and target
 * exceptions into an IllegalStateException that names the method and class, while invokeRaw leaves
 * them checked.
 */
package com.torronix.maven.scan.extension.test.listener.obfuscated.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectionMethod<T> {

    private static final Object[] NO_ARGS = new Object[0];

    private final Method method;

    ReflectionMethod(Method method, Class<T> returnClass) {
        this.method = method;
    }

    public T invoke(Object object, Object... args) {
        try {
            return invokeRaw(object, args);
        } catch (IllegalAccessException | InvocationTargetException e) {
            // For a null target, as with a static method, the message names the declaring class.
            throw new IllegalStateException(String.format("Could not invoke method '%s' of class '%s'.", method, (object == null ? method.getDeclaringClass() : object.getClass()).getName()), e);
        }
    }

    @SuppressWarnings("unchecked")
    public T invokeRaw(Object object, Object... args) throws IllegalAccessException, InvocationTargetException {
        // A null argument array is passed as an empty one; the cast to T is unchecked.
        return (T) method.invoke(object, args == null ? NO_ARGS : args);
    }

}
