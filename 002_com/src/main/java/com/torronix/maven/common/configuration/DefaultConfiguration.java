/*
 * Concrete configuration that keeps every value in the ConfigProperty objects themselves: reads
 * return the property's own entry, and writes go straight to the property.
 */
package com.torronix.maven.common.configuration;

import com.torronix.nullability.Nullable;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
class DefaultConfiguration extends BackedConfiguration {

    @Inject
    DefaultConfiguration(BuildScanConfiguration2 backing) {
        super(backing);
    }

    @Override
    protected <T> ConfigValue<T> getEntry(ConfigProperty<T> property) {
        return property.entry();
    }

    @Override
    protected <T> void setValue(ConfigProperty<T> property, @Nullable T value) {
        property.setValue(value);
    }
}
