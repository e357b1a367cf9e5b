/*
 * Builds JDK dynamic proxies that implement a configuration interface by reading and writing
 * fields of a backing object, matched by getter and setter names. bind creates the proxy with a
 * ReflectiveBinderHandler. On the first call of each interface method, the handler asks
 * createBinding for an Invoker and caches it, and later calls use the cached invoker.
 * ConfigProperty fields are read through resolveValue and written through setProgrammaticValue,
 * optionally via a PropertyInterceptor. Other fields are exposed read-only, and non-primitive
 * values are wrapped in further proxies. Methods declared in a package marked NonNullApi get a
 * non-null check layered onto their interceptor.
 */
package com.torronix.maven.common.configuration;

import com.torronix.enterprise.java.Assertions;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableSet;
import com.torronix.nullability.NonNullApi;
import com.torronix.nullability.Nullable;
import com.torronix.reflection.DefaultMethodInvokers;
import com.torronix.reflection.Invoker;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

@SuppressWarnings({"unchecked", "rawtypes"})
public class ConfigurationBinder {

    // Hook around property access. The defaults read the resolved value and store a programmatic
    // value, so an implementation can override just one side.
    public interface PropertyInterceptor {

        PropertyInterceptor DEFAULT = new PropertyInterceptor() {};
        /**
         * Shared instance used when a non-null check is needed but no interceptor was supplied.
         */
        PropertyInterceptor NON_NULL = new NonNullInterceptor(DEFAULT);

        default Object get(ConfigProperty property) {
            return property.resolveValue().value;
        }

        default void set(ConfigProperty property, @Nullable Object value) {
            property.setProgrammaticValue(value);
        }

        /**
         * Decorator that throws NullPointerException for a null value read from the delegate, or
         * for a null value passed to set before the delegate sees it.
         */
        class NonNullInterceptor implements PropertyInterceptor {

            protected final PropertyInterceptor delegate;

            public NonNullInterceptor(PropertyInterceptor delegate) {
                this.delegate = delegate;
            }

            @Override
            public Object get(ConfigProperty property) {
                return Objects.requireNonNull(delegate.get(property));
            }

            @Override
            public void set(ConfigProperty property, @Nullable Object value) {
                delegate.set(property, Objects.requireNonNull(value));
            }
        }

    }

    public static <T> T bind(Class<T> bindingClazz, Object bindToObject) {
        return bind(bindingClazz, bindToObject, null);
    }

    // The interceptor may be null. In that case ConfigProperty fields are accessed directly,
    // unless the method needs the non-null check.
    public static <T> T bind(Class<T> bindingClazz, Object bindToObject, @Nullable PropertyInterceptor interceptor) {
        InvocationHandler binder = new ReflectiveBinderHandler<>(bindingClazz, bindToObject, interceptor);
        return bindingClazz.cast(
            Proxy.newProxyInstance(
                bindingClazz.getClassLoader(),
                new Class[]{bindingClazz},
                binder
            )
        );
    }

    // Maps one interface method to an Invoker. The prefix selects the field: getServerUrl and
    // setServerUrl both bind the field serverUrl, and isOffline binds offline. The field is
    // searched on the runtime class of the backing object and its superclasses.
    private static Invoker createBinding(Object bindToObject, Method method, @Nullable PropertyInterceptor interceptor) throws NoSuchFieldException, IllegalAccessException {
        String methodName = method.getName();

        String fieldName;
        boolean getter;
        boolean nonNullFieldReturnType;

        // Non-null checking applies to methods whose declaring interface is in a package annotated
        // NonNullApi, unless the getter or the setter parameter is marked Nullable.
        boolean isInNonNullApi = method.getDeclaringClass().getPackage().isAnnotationPresent(NonNullApi.class);

        if (methodName.startsWith("get")) {
            Assertions.checkState(method.getParameterCount() == 0, () -> "Getter methods must have no parameters, but was " + Arrays.toString(method.getParameterTypes()));
            fieldName = decapitalize(methodName.substring(3));
            getter = true;
            nonNullFieldReturnType = isInNonNullApi && !method.isAnnotationPresent(Nullable.class);
        } else if (methodName.startsWith("is")) {
            Assertions.checkState(method.getReturnType() == boolean.class, () -> "Method " + method + " is not a boolean getter, but was " + method.getReturnType());
            Assertions.checkState(method.getParameterCount() == 0, () -> "Getter methods must have no parameters, but was " + Arrays.toString(method.getParameterTypes()));
            fieldName = decapitalize(methodName.substring(2));
            getter = true;
            // Boolean is-getters always get the non-null check, whatever the package annotation
            // says, since they return primitive boolean.
            nonNullFieldReturnType = true;
        } else if (methodName.startsWith("set")) {
            Assertions.checkState(method.getParameterCount() == 1, () -> "Setter methods must have exactly one parameter, but was " + Arrays.toString(method.getParameterTypes()));
            Assertions.checkState(method.getReturnType().equals(Void.TYPE), () -> "Setter methods must return void, but was " + method.getReturnType());
            fieldName = decapitalize(methodName.substring(3));
            getter = false;
            nonNullFieldReturnType = isInNonNullApi && !method.getParameters()[0].isAnnotationPresent(Nullable.class);
        } else {
            throw new IllegalStateException("Method " + method + " is not a getter or setter");
        }
        Field field = findField(fieldName, bindToObject.getClass());
        // Access is opened once here, and the returned lambdas read the field without repeating
        // it.
        field.setAccessible(true);
        if(nonNullFieldReturnType) {
            // A supplied interceptor is wrapped rather than replaced, so its own behaviour still
            // runs under the null check.
            interceptor = interceptor == null ? PropertyInterceptor.NON_NULL : new PropertyInterceptor.NonNullInterceptor(interceptor);
        }

        if (ConfigProperty.class.isAssignableFrom(field.getType())) {
            // The ConfigProperty instance is read once and captured, so replacing the field later
            // does not affect this proxy. Changes to the property's value are still seen through
            // resolveValue.
            ConfigProperty resolvableProperty = (ConfigProperty) field.get(bindToObject);
            // Methods that return ResolvedValue get the full resolution result and bypass any
            // interceptor, including the non-null check.
            if (ResolvedValue.class.isAssignableFrom(method.getReturnType())) {
                return (args) -> resolvableProperty.resolveValue();
            } else if (interceptor == null) {
                return getter ? (args) -> resolvableProperty.resolveValue().value : (args) -> {
                    // The setter's single argument is args[0]; requireNonNull guards the argument
                    // array, not the value.
                    resolvableProperty.setProgrammaticValue(Objects.requireNonNull(args)[0]);
                    return null;
                };
            } else {
                PropertyInterceptor boundInterceptor = interceptor;
                return getter ? (args) -> boundInterceptor.get(resolvableProperty) : (args) -> {
                    boundInterceptor.set(resolvableProperty, Objects.requireNonNull(args)[0]);
                    return null;
                };
            }
        } else {
            // Plain fields are read-only through the proxy, so binding a setter to one fails here.
            Assertions.checkState(getter, () -> "Only getter methods can be bound to non-ConfigurationProperty fields");

            // A final field is read and wrapped once, so every later call returns the same object.
            // A non-final field is re-read, and re-wrapped if non-primitive, on each call.
            if (Modifier.isFinal(field.getModifiers())) {
                Object fieldValue = field.get(bindToObject);
                Object result;

                if (fieldValue instanceof Set) {
                    // The element type comes from the method's generic return type, so the method
                    // must declare a parameterized Set such as Set<Foo>. Interface elements are
                    // each wrapped in their own proxy and collected into an immutable set; other
                    // element types get the original set back.
                    Class<?> setItemType = (Class<?>) ((ParameterizedType) method.getGenericReturnType()).getActualTypeArguments()[0];
                    if (setItemType.isInterface()) {
                        result = ((Set<?>) fieldValue).stream()
                                .map(item -> bind(setItemType, item))
                                .collect(ImmutableSet.toImmutableSet());
                    } else {
                        result = fieldValue;
                    }
                } else if (method.getReturnType().isPrimitive()) {
                    result = fieldValue;
                } else {
                    // A non-primitive return type is bound recursively, so it must be an interface
                    // that a JDK proxy can implement.
                    result = bind(method.getReturnType(), field.get(bindToObject));
                }
                return (args) -> result;
            } else {
                if (method.getReturnType().isPrimitive()) {
                    return (args) -> field.get(bindToObject);
                } else {
                    return (args) -> bind(method.getReturnType(), field.get(bindToObject));
                }
            }
        }
    }

    // Walks up the class hierarchy. If no class declares the name, the NoSuchFieldException from
    // the topmost class is rethrown.
    private static Field findField(String fieldName, Class<?> type) throws NoSuchFieldException {
        try {
            return type.getDeclaredField(fieldName);
        } catch (NoSuchFieldException e) {
            if (type.getSuperclass() != null) {
                return findField(fieldName, type.getSuperclass());
            } else {
                throw e;
            }
        }
    }

    // Lower-cases only the first character, using Locale.ROOT, so ServerUrl becomes serverUrl. An
    // empty remainder, as for a method named just get, throws StringIndexOutOfBoundsException.
    private static String decapitalize(String decap) {
        return decap.substring(0, 1).toLowerCase(Locale.ROOT) + decap.substring(1);
    }

    private static class ReflectiveBinderHandler<T> implements InvocationHandler {

        /**
         * Holds one invoker per interface method for this proxy, built lazily on the method's
         * first call.
         */
        private final ConcurrentMap<Method, Invoker> cache = new ConcurrentHashMap<>();

        private final Class<T> type;
        private final Object delegate;

        @Nullable
        private final PropertyInterceptor interceptor;

        public ReflectiveBinderHandler(Class<T> type, Object delegate, @Nullable PropertyInterceptor interceptor) {
            this.type = type;
            this.delegate = delegate;
            this.interceptor = interceptor;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                return cache.computeIfAbsent(method, m -> {
                    // Object methods are answered by the handler itself. Two proxies are equal
                    // when their handlers agree on type, backing object and interceptor.
                    if ("toString".equals(method.getName())) {
                        return invocationArgs -> toString();
                    }
                    if ("equals".equals(method.getName()) && method.getParameterCount() == 1) {
                        return invocationArgs -> invocationArgs[0] != null && Proxy.isProxyClass(invocationArgs[0].getClass())
                                && equals(Proxy.getInvocationHandler(invocationArgs[0]));
                    }
                    if ("hashCode".equals(method.getName()) && method.getParameterCount() == 0) {
                        return invocationArgs -> hashCode();
                    }
                    // A default interface method runs its own body on the proxy, so it can call
                    // other bound methods.
                    if (method.isDefault()) {
                        return DefaultMethodInvokers.create(proxy, method);
                    }
                    try {
                        return createBinding(delegate, method, interceptor);
                    } catch (ReflectiveOperationException e) {
                        // Reflection failures, such as no field matching the derived name, surface
                        // as UnsupportedOperationException on the first call of that method.
                        throw new UnsupportedOperationException("Binding not possible for: " + method, e);
                    }
                }).invoke(args);
            } catch (InvocationTargetException e) {
                // Unwraps InvocationTargetException so callers see the exception raised by the
                // target itself.
                throw e.getCause();
            }
        }

        @Override
        public String toString() {
            return "ReflectiveBinder for " + type.getName() + " bound to " + delegate;
        }

        @Override
        public int hashCode() {
            // Uses the same three fields as equals, so equal handlers hash equally.
            return Objects.hash(type, delegate, interceptor);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ReflectiveBinderHandler) {
                ReflectiveBinderHandler that = (ReflectiveBinderHandler) obj;
                return Objects.equals(this.type, that.type)
                        && Objects.equals(this.delegate, that.delegate)
                        && Objects.equals(this.interceptor, that.interceptor);
            }

            return false;
        }
    }

}
