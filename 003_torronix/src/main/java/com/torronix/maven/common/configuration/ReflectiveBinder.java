/*
 * Implements interfaces through dynamic proxies backed by fields of a delegate object, matched by
 * property name. Each proxy caches one MethodInvoker per Method, created on first call by
 * createInvoker. PropertyBuilder fields are read and written through their holder, optionally via
 * a PropertyInterceptor. Any other field is read-only: primitives are returned directly and
 * objects are wrapped in a nested proxy for the getter's return type. In packages annotated
 * @NonNullApi, nonnull properties go through a null-rejecting interceptor.
 */
package com.torronix.maven.common.configuration;

import com.torronix.annotations.NonNullApi;
import com.torronix.annotations.Nullable;
import com.torronix.enterprise.util.Checks;
import com.torronix.invocation.DefaultMethodInvokers;
import com.torronix.invocation.MethodInvoker;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ReflectiveBinder {

  public static <T> T bind(Class<T> type, Object delegate) {
    return bind(type, delegate, null);
  }

  public static <T> T bind(Class<T> type, Object delegate, @Nullable PropertyInterceptor interceptor) {
    // The cache is per proxy, so every bind call builds its invokers afresh; a concurrent map lets
    // threads share one proxy.
    ConcurrentMap<Method, MethodInvoker> invokers = new ConcurrentHashMap<>();
    InvocationHandler handler = (proxy, method, args) -> {
      try {
        MethodInvoker methodInvoker = invokers.computeIfAbsent(method, __ -> {
          // toString has no backing field, so it gets a fixed description naming the interface and
          // the delegate.
          if ("toString".equals(method.getName())) {
            return ___ -> "ReflectiveBinder for " + type.getName() + " bound to " + delegate;
          }
          if (method.isDefault()) {
            // A default interface method runs its own body on the proxy, so it can call the bound
            // getters.
            return DefaultMethodInvokers.forDefaultMethod(proxy, method);
          }

          try {
            return createInvoker(delegate, method, interceptor);
          } catch (ReflectiveOperationException e1) {
            // A missing field or a refused access becomes UnsupportedOperationException naming the
            // method.
            throw new UnsupportedOperationException("Binding not possible for: " + method, e1);
          }
        });
        return methodInvoker.invoke(args);
      } catch (InvocationTargetException e) {
        // The reflective wrapper is unwrapped so callers see the underlying exception.
        throw e.getCause();
      }
    };
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, handler));
  }

  private static MethodInvoker createInvoker(Object delegate, Method method, @Nullable PropertyInterceptor interceptor) throws NoSuchFieldException, IllegalAccessException {
    String methodName = method.getName();
    String propertyName;
    boolean isGetter = false;
    boolean isNonnull;
    boolean nonNullApi = method.getDeclaringClass().getPackage().isAnnotationPresent(NonNullApi.class);

    if (methodName.startsWith("get")) {
      Checks.checkState(method.getParameterCount() == 0, () -> "Getter methods must have no parameters, but was " + Arrays.toString(method.getParameterTypes()));
      // decapitalize changes only the first character: "getServerUrl" becomes "serverUrl".
      propertyName = decapitalize(methodName.substring(3));
      isGetter = true;
      isNonnull = nonNullApi && !method.getReturnType().isAnnotationPresent(Nullable.class);
    } else if (methodName.startsWith("is")) {
      Checks.checkState(method.getReturnType() == boolean.class, () -> "Method " + method + " is not a boolean getter, but was " + method.getReturnType());
      Checks.checkState(method.getParameterCount() == 0, () -> "Getter methods must have no parameters, but was " + Arrays.toString(method.getParameterTypes()));
      propertyName = decapitalize(methodName.substring(2));
      isGetter = true;
      // A boolean primitive cannot be null, so is-getters always count as nonnull.
      isNonnull = true;
    } else if (methodName.startsWith("set")) {
      Checks.checkState(method.getParameterCount() == 1, () -> "Setter methods must have exactly one parameter, but was " + Arrays.toString(method.getParameterTypes()));
      Checks.checkState(method.getReturnType().equals(void.class), () -> "Setter methods must return void, but was " + method.getReturnType());
      propertyName = decapitalize(methodName.substring(3));
      isNonnull = nonNullApi && !method.getParameterTypes()[0].isAnnotationPresent(Nullable.class);
    } else {
      throw new IllegalStateException("Method " + method + " is not a getter or setter");
    }

    // The lookup walks superclasses, and setAccessible lets private fields be read.
    Field field = findField(propertyName, delegate.getClass());
    field.setAccessible(true);

    if (isNonnull) {
      // Reassigning the parameter affects only this invoker. No interceptor gives NON_NULL; a
      // given one is wrapped so null checks apply around it.
      interceptor = interceptor == null ? PropertyInterceptor.NON_NULL : new PropertyInterceptor.DelegatingPropertyInterceptor(interceptor);
    }

    if (PropertyBuilder.class.isAssignableFrom(field.getType())) {
      PropertyBuilder property = (PropertyBuilder) field.get(delegate);

      // A ValueHolder return type yields the holder itself, bypassing any interceptor.
      if (ValueHolder.class.isAssignableFrom(method.getReturnType())) {
        return __ -> property.holder();
      } else if (interceptor == null) {
        if (isGetter) {
          return __ -> property.holder().value;
        } else {
          return value -> {
            // The setter's arguments array always has one element; its first entry is the value.
            property.set(Objects.requireNonNull(value)[0]);
            return null;
          };
        }
      } else {
        PropertyInterceptor finalInterceptor = interceptor;
        if (isGetter) {
          return __ -> finalInterceptor.get(property);
        } else {
          return value -> {
            finalInterceptor.set(property, Objects.requireNonNull(value)[0]);
            return null;
          };
        }

      }
    }
    // Non-PropertyBuilder fields are exposed only through getters; a setter fails here.
    Checks.checkState(isGetter, () -> "Only getter methods can be bound to non-ConfigurationProperty fields");

    // A final field cannot be reassigned, so its proxy is built once and reused. A non-final field
    // is re-read and re-wrapped on each call, so a replaced object is picked up.
    if (Modifier.isFinal(field.getModifiers()) && !method.getReturnType().isPrimitive()) {
      Object bound = bind(method.getReturnType(), field.get(delegate));
      return __ -> bound;
    } else if (method.getReturnType().isPrimitive()) {
      return __ -> field.get(delegate);
    } else {
      return __ -> bind(method.getReturnType(), field.get(delegate));
    }
  }

  /**
   * getDeclaredField also finds private fields. The recursion ends at Object, whose superclass is
   * null, rethrowing the last NoSuchFieldException.
   */
  private static Field findField(String fieldName, Class<?> clazz) throws NoSuchFieldException {
    try {
      return clazz.getDeclaredField(fieldName);
    } catch (NoSuchFieldException e) {
      if (clazz.getSuperclass() != null) {
        return findField(fieldName, clazz.getSuperclass());
      }
      throw e;
    }
  }

  private static String decapitalize(String name) {
    return name.substring(0, 1).toLowerCase(Locale.ROOT) + name.substring(1);
  }

  public interface PropertyInterceptor {

    /**
     * DEFAULT keeps both default methods: plain holder read and plain set.
     */
    PropertyInterceptor DEFAULT = new PropertyInterceptor() {

    };

    /**
     * Plain behaviour plus null checks; used when no custom interceptor is given.
     */
    PropertyInterceptor NON_NULL = new DelegatingPropertyInterceptor(DEFAULT);

    /**
     * Overwrite this method to intercept getter calls and transform the result.
     *
     * This ONLY applies to typed properties ({@link PropertyBuilder}).
     *
     * @param property the property being accessed
     * @return the (possible transformed) value of the property
     */
    default Object get(PropertyBuilder property) {
      return property.holder().value;
    }

    /**
     * Overwrite this method to intercept setter calls and transform the value.
     *
     * This ONLY applies to typed properties ({@link PropertyBuilder}).
     *
     * @param property the property being written
     * @param value the value to set
     */
    default void set(PropertyBuilder property, @Nullable Object value) {
      property.set(value);
    }

    class DelegatingPropertyInterceptor implements PropertyInterceptor {

      protected final PropertyInterceptor delegate;

      public DelegatingPropertyInterceptor(PropertyInterceptor delegate) {
        this.delegate = delegate;
      }

      @Override
      public Object get(PropertyBuilder property) {
        // Checks the delegate's result after the read and the incoming value before the write, so
        // null never passes in either direction.
        return Objects.requireNonNull(delegate.get(property));
      }

      @Override
      public void set(PropertyBuilder property, @Nullable Object value) {
        delegate.set(property, Objects.requireNonNull(value));
      }
    }
  }
}
