/*
 * Holds the candidate values of one setting in an EnumMap keyed by source. Resolving takes the
 * first entry in ValueSource declaration order, so that order sets precedence. Convention, XML,
 * system property and programmatic values each fill one slot and replace what was there. All
 * setters and readers lock the same private object. After finalizeValue, resolveValue returns the
 * cached result and setProgrammaticValue fails. The builder keeps every property it creates, in
 * creation order.
 */
package com.torronix.maven.common.configuration;

import com.torronix.enterprise.java.Assertions;
import com.torronix.maven.common.configuration.ResolvedValue.ValueSource;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableList;
import com.torronix.maven.extension.internal.dep.com.google.common.reflect.TypeToken;
import com.torronix.nullability.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * A property that can be configured through multiple {@linkplain ResolvedValue.ValueSource sources}.
 *
 * <p>
 *     The value is calculated by asking all the sources in order of precedence.
 *     The first source that provides a value wins.
 *     If no value can be provided, the property indicates that to the caller.
 * </p>
 */
public final class ConfigProperty<S, T> implements Supplier<ResolvedValue<T>> {

    /**
     * S is the configuration type that XML extractors read. Each property's value type is fixed
     * when the builder creates it.
     */
    public static <S> ConfigPropertyBuilder<S> builder() {
        return new ConfigPropertyBuilder<>();
    }

    private final Object lock;
    /**
     * EnumMap iterates in the enum's declaration order, and resolveValue depends on this to rank
     * the sources.
     */
    private final EnumMap<ResolvedValue.ValueSource, Supplier<T>> sources;
    private final Class<T> valueType;

    @Nullable
    private Function<S, T> xmlExtractor;

    /**
     * Starts empty, so evaluateSystemProperties adds nothing until one of the setters below is
     * called.
     */
    private List<BuildConfigurationFlags> systemProperties;

    /**
     * Null until finalizeValue. Once set, it is returned as is and later source changes are
     * ignored.
     */
    @Nullable
    private ResolvedValue<T> resolvedValue;

    private ConfigProperty(Class<T> valueType) {
        this.lock = new Object();
        this.sources = new EnumMap<>(ResolvedValue.ValueSource.class);
        this.valueType = valueType;
        this.systemProperties = Collections.emptyList();
    }

    public ConfigProperty<S, T> setXmlExtractor(Function<S, T> xmlValueExtractor) {
        synchronized (lock) {
            this.xmlExtractor = xmlValueExtractor;
            return this;
        }
    }

    public ConfigProperty<S, T> setSystemPropertyKey(String systemPropertyKey) {
        synchronized (lock) {
            return setSystemProperty(BuildConfigurationFlags.of(systemPropertyKey));
        }
    }

    public ConfigProperty<S, T> setSystemProperty(BuildConfigurationFlags systemProperty) {
        synchronized (lock) {
            this.systemProperties = Collections.singletonList(systemProperty);
            return this;
        }
    }

    public ConfigProperty<S, T> setSystemPropertyKeys(String... systemPropertyKeys) {
        synchronized (lock) {
            this.systemProperties = Arrays.stream(systemPropertyKeys)
                .map(BuildConfigurationFlags::of)
                .collect(Collectors.toList());
            return this;
        }
    }

    public ConfigProperty<S, T> setSystemProperties(BuildConfigurationFlags... systemProperties) {
        synchronized (lock) {
            // Copies the array into a new list, so later writes to the caller's array do not
            // change the keys.
            this.systemProperties = new ArrayList<>(Arrays.asList(systemProperties));
            return this;
        }
    }

    public ConfigProperty<S, T> setSystemPropertyList(List<BuildConfigurationFlags> systemProperties) {
        synchronized (lock) {
            // Copies the list, so later changes to the caller's list do not change the keys.
            this.systemProperties = new ArrayList<>(systemProperties);
            return this;
        }
    }

    public ConfigProperty<S, T> setConstantValue(T value) {
        synchronized (lock) {
            // The lambda holds this exact object and returns it on every call.
            return setConvention(() -> value);
        }
    }

    public ConfigProperty<S, T> setConventionFrom(ConfigProperty<S, T> property) {
        synchronized (lock) {
            // The other property is resolved each time this convention is asked for. Only its
            // value is taken, so the result reports CONVENTION as its source.
            return setConvention(() -> property.resolveValue().value);
        }
    }

    public ConfigProperty<S, T> setConvention(Supplier<T> value) {
        synchronized (lock) {
            // Constant, delegated and supplier conventions share this one slot, so the last call
            // wins.
            this.sources.put(ValueSource.CONVENTION, value);
            return this;
        }
    }

    public void applyXmlValue(S config) {
        synchronized (lock) {
            if (xmlExtractor != null) {
                T value = xmlExtractor.apply(config);
                // A null extraction leaves any earlier XML entry in place. The extractor runs once
                // here, not at resolution time.
                if (value != null) {
                    sources.put(ValueSource.XML, () -> value);
                }
            }
        }
    }

    public void evaluateSystemProperties(SystemPropertyEvaluator evaluator) {
        synchronized (lock) {
            // Clears the last result first, so a key that is no longer set stops counting when
            // this is run again.
            sources.remove(ValueSource.SYSTEM_PROPERTY);
            for (BuildConfigurationFlags systemProperty : systemProperties) {
                evaluator.evaluate(systemProperty, valueType, o -> {
                    sources.put(ValueSource.SYSTEM_PROPERTY, () -> o);
                });
                // Keys are tried in list order and the first one the evaluator reports wins. For
                // example, with keys [a, b] where only b is set, b's value is used.
                if (sources.containsKey(ValueSource.SYSTEM_PROPERTY)) {
                    break; // Stop after we have found the first value
                }
            }
        }
    }

    public void setProgrammaticValue(@Nullable T value) {
        synchronized (lock) {
            Assertions.checkState(value == null || valueType.isInstance(value), () -> "Value is not of type " + valueType + "but was " + Objects.requireNonNull(value).getClass());
            Assertions.checkState(resolvedValue == null, () -> "Already finalized");
            // A null value still fills the programmatic slot, and a slot counts as present
            // whatever its supplier returns.
            sources.put(ValueSource.PROGRAMMATIC, () -> value);
        }
    }

    public void finalizeValue() {
        synchronized (lock) {
            if (resolvedValue == null) {
                // Freezes the result once. Later calls keep the first snapshot.
                this.resolvedValue = resolveValue();
            }
        }
    }

    public ResolvedValue<T> resolveValue() {
        synchronized (lock) {
            if (resolvedValue != null) {
                return resolvedValue;
            }
            // The stream is lazy, so only the first entry's supplier is called. That entry wins
            // even if it yields null. With no entries at all, the result is a null value marked
            // CONVENTION.
            return sources.entrySet().stream()
                .map(entry -> entry.getKey().withValue(entry.getValue().get()))
                .findFirst()
                .orElseGet(() -> ValueSource.CONVENTION.withValue(null));
        }
    }

    @Override
    public ResolvedValue<T> get() {
        return resolveValue();
    }

    public static class ConfigPropertyBuilder<S> {

        private final ImmutableList.Builder<ConfigProperty<S, ?>> properties;

        private ConfigPropertyBuilder() {
            this.properties = ImmutableList.builder();
        }

        @SuppressWarnings("unchecked")
        public <T> ConfigProperty<S, T> propertyOfType(TypeToken<T> type) {
            // Only the raw class is kept. For example, a TypeToken of List<String> gives
            // List.class, so type checks later test List only.
            return propertyOfClass((Class<T>) type.getRawType());
        }

        public <T> ConfigProperty<S, T> propertyOfClass(Class<T> type) {
            ConfigProperty<S, T> property = new ConfigProperty<>(type);
            // The property is added to the builder's list before being returned, so build()
            // includes it even if the caller keeps only the returned object.
            properties.add(property);
            return property;
        }

        public List<ConfigProperty<S, ?>> build() {
            return properties.build();
        }
    }

}
