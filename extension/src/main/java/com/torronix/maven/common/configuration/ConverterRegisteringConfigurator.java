/*
 * Plexus component configurator that exposes its protected converter lookup so callers can
 * register extra type converters before configuring components.
 */
package com.torronix.maven.common.configuration;

import org.codehaus.plexus.component.configurator.BasicComponentConfigurator;
import org.codehaus.plexus.component.configurator.converters.ConfigurationConverter;

class ConverterRegisteringConfigurator extends BasicComponentConfigurator {

    public void addConverter(ConfigurationConverter converter) {
        converterLookup.registerConverter(converter);
    }

}
