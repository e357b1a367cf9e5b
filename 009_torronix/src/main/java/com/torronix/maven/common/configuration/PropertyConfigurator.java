/*
 * Applies configuration values taken from a Properties set. For a given property it looks up the
 * raw string by key, converts it to the requested type with the Plexus converter registered for
 * that type, and hands the result to a caller-supplied consumer. Deprecated keys that are actually
 * present are reported to the deprecation collector together with their replacement key.
 */
package com.torronix.maven.common.configuration;

import com.torronix.develocity.agent.core.deprecation.DeprecationCollector;
import com.torronix.develocity.agent.core.deprecation.DeprecationType;

import java.util.Properties;
import java.util.function.Consumer;

import org.codehaus.plexus.component.configurator.ComponentConfigurationException;
import org.codehaus.plexus.component.configurator.converters.ConfigurationConverter;
import org.codehaus.plexus.component.configurator.converters.lookup.ConverterLookup;
import org.codehaus.plexus.component.configurator.expression.ExpressionEvaluator;
import org.codehaus.plexus.configuration.DefaultPlexusConfiguration;

public class PropertyConfigurator implements PropertyApplier {

    private final ConverterLookup converterLookup;
    private final ExpressionEvaluator expressionEvaluator;
    private final Properties properties;
    private final DeprecationCollector deprecationCollector;

    public PropertyConfigurator(ConverterLookup converterLookup, ExpressionEvaluator expressionEvaluator, MavenTemplateEvaluationContext evaluationContext, DeprecationCollector deprecationCollector) {
        this.converterLookup = converterLookup;
        this.expressionEvaluator = expressionEvaluator;
        // Only the properties of the evaluation context are kept; the context itself is not
        // stored.
        this.properties = evaluationContext.getProperties();
        this.deprecationCollector = deprecationCollector;
    }

    @Override
    public <T> void applyProperty(ConfigurableProperty property, Class<T> tClass, Consumer<? super T> valueConsumer) {
        String propertyName = property.getKey();
        String stringValue = properties.getProperty(propertyName);
        // An absent key means the consumer is never called and no deprecation is reported.
        if (stringValue != null) {
            // The value is converted and delivered before the deprecation check, so a deprecated
            // key still takes effect; a deprecated property without a replacement key throws
            // IllegalArgumentException only after the consumer has run.
            valueConsumer.accept(convertValue(propertyName, stringValue, tClass));
            if (property.isDeprecated()) {
                deprecationCollector.collect(DeprecationType.SYSTEM_PROPERTY, propertyName, property.getReplacementKey().orElseThrow(() -> new IllegalArgumentException("No replacement key provided for a deprecated system property")));
            }
        }
    }

    private <T> T convertValue(String propertyName, String configString, Class<T> tClass) {
        try {
            ConfigurationConverter converter = converterLookup.lookupConverterForType(tClass);
            // Wraps the raw string in a single configuration node named after the property, so the
            // standard converter path can be reused with the expression evaluator.
            DefaultPlexusConfiguration config = new DefaultPlexusConfiguration(propertyName, configString);
            Object converted = converter.fromConfiguration(converterLookup, config, tClass, null, null, expressionEvaluator);
            // cast throws ClassCastException if the converter returns an incompatible object,
            // while null passes through.
            return tClass.cast(converted);
        } catch (ComponentConfigurationException e) {
            // Lookup and conversion failures surface as an unchecked RuntimeException that wraps
            // the Plexus exception.
            throw new RuntimeException(e);
        }
    }

}
