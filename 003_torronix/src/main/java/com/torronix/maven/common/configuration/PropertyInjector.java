/*
 * Binds raw string properties to typed callbacks. bindProperty looks a key up in the properties
 * and, only if it is present, converts the value with the same Plexus converter lookup used for
 * XML configuration, then passes the typed result to the caller's action.
 */
package com.torronix.maven.common.configuration;

import java.util.Properties;
import java.util.function.Consumer;

import org.codehaus.plexus.component.configurator.ComponentConfigurationException;
import org.codehaus.plexus.component.configurator.converters.ConfigurationConverter;
import org.codehaus.plexus.component.configurator.converters.lookup.ConverterLookup;
import org.codehaus.plexus.component.configurator.expression.ExpressionEvaluator;
import org.codehaus.plexus.configuration.DefaultPlexusConfiguration;
import org.codehaus.plexus.configuration.PlexusConfiguration;

public class PropertyInjector implements PropertyEvaluator {

  private final ConverterLookup converterLookup;

  private final ExpressionEvaluator expressionEvaluator;

  private final Properties properties;

  public PropertyInjector(ConverterLookup converterLookup, ExpressionEvaluator evaluator, MavenTemplateEvaluationContext context) {
    // Uses the context's property set, so lookups see the same properties as expression
    // evaluation.
    this(converterLookup, evaluator, context.getProperties());
  }

  public PropertyInjector(ConverterLookup converterLookup, ExpressionEvaluator evaluator, Properties properties) {
    this.converterLookup = converterLookup;
    this.expressionEvaluator = evaluator;
    this.properties = properties;
  }

  @Override
  public <T> void bindProperty(String property, Class<T> type, Consumer<? super T> action) {
    String value = properties.getProperty(property);
    // An absent key leaves the action uncalled; an empty string is still converted.
    if (value != null) {
      T converted = convertProperty(property, value, type);
      action.accept(converted);
    }
  }

  private <T> T convertProperty(String property, String value, Class<T> type) {
    try {
      // The value is wrapped as a one-element configuration named after the property, so the
      // converter treats it like an XML element value. Conversion errors are rethrown unchecked.
      PlexusConfiguration plexusConfiguration = new DefaultPlexusConfiguration(property, value);
      ConfigurationConverter converter = converterLookup.lookupConverterForType(type);
      return type.cast(converter.fromConfiguration(converterLookup, plexusConfiguration, type, null, null, expressionEvaluator));
    } catch (ComponentConfigurationException e) {
      throw new RuntimeException(e);
    }
  }

}
