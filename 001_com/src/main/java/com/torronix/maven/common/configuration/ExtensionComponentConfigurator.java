/*
 * Plexus component configurator with three extra converters registered into the inherited
 * converter lookup. Instances can only come from create, because the constructor is private.
 * getConverterLookup exposes the lookup that holds those converters.
 */
package com.torronix.maven.common.configuration;

import org.codehaus.plexus.component.configurator.BasicComponentConfigurator;
import org.codehaus.plexus.component.configurator.converters.ConfigurationConverter;
import org.codehaus.plexus.component.configurator.converters.lookup.ConverterLookup;

public class ExtensionComponentConfigurator extends BasicComponentConfigurator {

    public static ExtensionComponentConfigurator create() {
        ExtensionComponentConfigurator configurator = new ExtensionComponentConfigurator();
        configurator.addConverter(new ModelConverter());
        configurator.addConverter(new PropertyConverter());
        configurator.addConverter(new ValueConverter());
        return configurator;
    }

    private void addConverter(ConfigurationConverter converter) {
        // converterLookup is the protected field inherited from BasicComponentConfigurator.
        converterLookup.registerConverter(converter);
    }

    public ConverterLookup getConverterLookup() {
        return this.converterLookup;
    }

    private ExtensionComponentConfigurator() {}

}
