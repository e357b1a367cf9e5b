/*
 * Reads single string properties from the evaluation context's merged property set. When a
 * property is present, it converts the value to a requested type through the same Plexus converter
 * lookup and expression evaluator used for XML configuration, then hands the result to a
 * caller-supplied setter. A property that is absent leaves the target untouched.
 */
package com.torronix.maven.common.configuration;

import java.util.Properties;
import java.util.function.Consumer;

import org.codehaus.plexus.component.configurator.ComponentConfigurationException;
import org.codehaus.plexus.component.configurator.converters.ConfigurationConverter;
import org.codehaus.plexus.component.configurator.converters.lookup.ConverterLookup;
import org.codehaus.plexus.configuration.DefaultPlexusConfiguration;
import org.codehaus.plexus.configuration.PlexusConfiguration;

class ConfigurationPropertyApplier {

    private final ConverterLookup converterLookup;
    private final GradleExpressionEvaluator evaluator;
    private final Properties properties;

    ConfigurationPropertyApplier(ConverterLookup converterLookup, GradleExpressionEvaluator evaluator, TemplateEvaluationContext context) {
        this.converterLookup = converterLookup;
        this.evaluator = evaluator;
        this.properties = context.getProperties();
    }

    <T> void applyProperty(String property, Class<T> type, Consumer<? super T> action) {
        String value = properties.getProperty(property);
        if (value != null) {
            action.accept(convertValue(property, value, type));
        }
    }

    private <T> T convertValue(String property, String value, Class<T> type) {
        try {
            PlexusConfiguration plexusConfiguration = new DefaultPlexusConfiguration(property, value);
            ConfigurationConverter converter = converterLookup.lookupConverterForType(type);
            // The value is wrapped as a one-node configuration named after the property, so the
            // converter sees it exactly as it would an XML element. Any conversion failure is
            // rethrown as an unchecked exception.
            return type.cast(converter.fromConfiguration(converterLookup, plexusConfiguration, type, null, null, evaluator));
        } catch (ComponentConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

}
