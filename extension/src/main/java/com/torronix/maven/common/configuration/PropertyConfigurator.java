/*
 * Reads named entries from a Properties set and converts their string values to typed objects with
 * Plexus configuration converters. configure hands a converted value to a callback only when the
 * property exists, and getValue returns it or a default. Each conversion wraps the raw string in a
 * one-node configuration named after the property, looks up a converter for the target type, and
 * evaluates expressions through the supplied evaluator.
 */
package com.torronix.maven.common.configuration;

import com.torronix.scan.eventmodel.Nullable;

import java.util.Properties;
import java.util.function.Consumer;

import org.codehaus.plexus.component.configurator.ComponentConfigurationException;
import org.codehaus.plexus.component.configurator.converters.ConfigurationConverter;
import org.codehaus.plexus.component.configurator.converters.lookup.ConverterLookup;
import org.codehaus.plexus.component.configurator.expression.ExpressionEvaluator;
import org.codehaus.plexus.configuration.DefaultPlexusConfiguration;
import org.codehaus.plexus.configuration.PlexusConfiguration;

public class PropertyConfigurator {

    private final ConverterLookup converterLookup;
    private final ExpressionEvaluator expressionEvaluator;
    private final Properties properties;

    public PropertyConfigurator(ConverterLookup converterLookup, ExpressionEvaluator evaluator, MavenTemplateEvaluationContext context) {
        this(converterLookup, evaluator, context.getProperties());
    }

    public PropertyConfigurator(ConverterLookup converterLookup, ExpressionEvaluator evaluator, Properties properties) {
        this.converterLookup = converterLookup;
        this.expressionEvaluator = evaluator;
        this.properties = properties;
    }

    public <T> void configure(String property, Class<T> type, Consumer<? super T> action) {
        String value = properties.getProperty(property);
        // A missing property leaves the target untouched. An empty string counts as present and is
        // still converted.
        if (value != null) {
            action.accept(convert(property, value, type));
        }
    }

    @Nullable
    public <T> T getValue(String property, Class<T> type, @Nullable T defaultValue) {
        String value = properties.getProperty(property);
        if (value != null) {
            return convert(property, value, type);
        }
        // A null return can mean either a missing property with a null default or a converter that
        // produced null.
        return defaultValue;
    }

    private <T> T convert(String property, String value, Class<T> type) {
        try {
            // e.g. foo=true with Boolean.class becomes a node named foo holding "true", which the
            // converter turns into Boolean.TRUE.
            PlexusConfiguration plexusConfiguration = new DefaultPlexusConfiguration(property, value);
            ConfigurationConverter converter = converterLookup.lookupConverterForType(type);
            // type.cast throws ClassCastException if the converter returns an object of a
            // different type.
            return type.cast(converter.fromConfiguration(converterLookup, plexusConfiguration, type, null, null, expressionEvaluator));
        } catch (
            ComponentConfigurationException e) {
            // Both a missing converter and a failed conversion surface unchecked, with the Plexus
            // exception as the cause.
            throw new RuntimeException(e);
        }

    }
}
