/*
 * Holds one configuration value fed by up to four sources, kept in an EnumMap keyed by
 * PropertyValue.Source. The with methods chain to set the XML extractor, system property key and
 * convention. applyXml and applySystemProperty then record values from those inputs,
 * setProgrammaticValue records values set in code, and resolve returns the highest-precedence
 * entry. finalizeValue freezes the current result, after which resolve returns it and programmatic
 * writes are rejected.
 */
package com.torronix.maven.common.configuration;

import com.torronix.maven.common.configuration.model.GradleEnterpriseXmlConfiguration;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableList;
import com.torronix.maven.extension.internal.dep.com.google.common.reflect.TypeToken;
import com.torronix.nullability.Nullable;

import java.util.EnumMap;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

final class ConfigurationProperty<T> implements Supplier<PropertyValue<T>> {

    static Builder builder() {
        return new Builder();
    }

    /**
     * EnumMap iterates in Source declaration order, which is the precedence order resolve relies
     * on.
     */
    private final EnumMap<PropertyValue.Source, Supplier<T>> valueSources = new EnumMap<>(PropertyValue.Source.class);

    private final Class<T> type;

    private @Nullable Function<GradleEnterpriseXmlConfiguration, T> xmlValueExtractor;
    private @Nullable String systemPropertyKey;
    private @Nullable PropertyValue<T> finalValue;

    private ConfigurationProperty(Class<T> type) {
        this.type = type;
    }

    synchronized ConfigurationProperty<T> withXmlValueExtractor(Function<GradleEnterpriseXmlConfiguration, T> xmlValueExtractor) {
        this.xmlValueExtractor = xmlValueExtractor;
        return this;
    }

    synchronized ConfigurationProperty<T> withSystemPropertyKey(String systemPropertyKey) {
        this.systemPropertyKey = systemPropertyKey;
        return this;
    }

    synchronized ConfigurationProperty<T> withConvention(T value) {
        return withConvention(() -> value);
    }

    /**
     * Reads the other property lazily on each resolve, so this convention follows changes to that
     * property until this one is finalized.
     */
    synchronized ConfigurationProperty<T> withConventionFrom(ConfigurationProperty<T> property) {
        return withConvention(() -> property.resolve().value);
    }

    synchronized ConfigurationProperty<T> withConvention(Supplier<T> value) {
        valueSources.put(PropertyValue.Source.CONVENTION, value);
        return this;
    }

    synchronized void applyXml(GradleEnterpriseXmlConfiguration config) {
        if (xmlValueExtractor != null) {
            T value = xmlValueExtractor.apply(config);
            // A null from the extractor leaves the map as it was, so lower-precedence sources stay
            // in effect.
            if (value != null) {
                valueSources.put(PropertyValue.Source.XML, () -> value);
            }
        }
    }

    synchronized void applySystemProperty(SystemPropertyEvaluator evaluator) {
        if (systemPropertyKey != null) {
            // Only what the evaluator passes to the callback is stored; if the callback is never
            // invoked, the map is unchanged.
            evaluator.evaluate(systemPropertyKey, type, it -> valueSources.put(PropertyValue.Source.SYSTEM_PROPERTY, () -> it));
        }
    }

    synchronized void setProgrammaticValue(@Nullable T value) {
        if (finalValue != null) {
            throw new IllegalStateException("Already finalized");
        }
        // A null value still fills the PROGRAMMATIC slot and wins over XML and convention, because
        // resolve does not skip entries whose supplier yields null.
        valueSources.put(PropertyValue.Source.PROGRAMMATIC, () -> value);
    }

    synchronized void finalizeValue() {
        if (finalValue == null) {
            // Later applyXml, applySystemProperty or withConvention calls still change the map but
            // no longer affect what resolve returns.
            finalValue = resolve();
        }
    }

    // Sources are ordered by precedence, so the first present one wins.
    public synchronized PropertyValue<T> resolve() {
        if (finalValue != null) {
            return finalValue;
        }
        // Example: with XML and CONVENTION set, the XML entry comes first and is returned, and
        // only its supplier is called. With an empty map the result is CONVENTION wrapping null.
        return valueSources.entrySet().stream()
            .map(entry -> entry.getKey().wrap(entry.getValue().get()))
            .findFirst()
            .orElse(PropertyValue.Source.CONVENTION.wrap(null));
    }

    @Override
    public PropertyValue<T> get() {
        return resolve();
    }

    static class Builder {

        private final ImmutableList.Builder<ConfigurationProperty<?>> properties = ImmutableList.builder();

        private Builder() {}

        /**
         * Only the raw class is kept, so any generic arguments of the token are lost.
         */
        @SuppressWarnings("unchecked")
        <T> ConfigurationProperty<T> property(TypeToken<T> type) {
            return property((Class<T>) type.getRawType());
        }

        <T> ConfigurationProperty<T> property(Class<T> type) {
            ConfigurationProperty<T> property = new ConfigurationProperty<>(type);
            // Each created property is recorded, so build lists them all in creation order.
            properties.add(property);
            return property;
        }

        List<ConfigurationProperty<?>> build() {
            return properties.build();
        }

    }

}
