/*
 * Exposes the protected converter lookup inherited from the Plexus basic configurator. This lets
 * extra converters be registered, and lets the same lookup be reused to convert single property
 * values.
 */
package com.torronix.maven.common.configuration;

import org.codehaus.plexus.component.configurator.BasicComponentConfigurator;
import org.codehaus.plexus.component.configurator.converters.ConfigurationConverter;
import org.codehaus.plexus.component.configurator.converters.lookup.ConverterLookup;

class ConverterAwareConfigurator extends BasicComponentConfigurator {

    void registerConverter(ConfigurationConverter converter) {
        converterLookup.registerConverter(converter);
    }

    ConverterLookup getConverterLookup() {
        return converterLookup;
    }

}
