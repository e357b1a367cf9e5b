/*
 * Read-only view of ConfigurationData. Every read finalizes the property first, so the first read
 * fixes its value and any later setProgrammaticValue on it throws IllegalStateException. Every
 * write through this view throws UnsupportedOperationException.
 */
package com.torronix.maven.common.configuration;

import com.torronix.nullability.Nullable;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
class ReadOnlyConfiguration extends AbstractConfiguration {

    @Inject
    ReadOnlyConfiguration(ConfigurationData backing) {
        super(backing);
    }

    @Override
    protected <T> PropertyValue<T> resolve(ConfigurationProperty<T> property) {
        property.finalizeValue();
        return property.resolve();
    }

    @Override
    protected <T> void store(ConfigurationProperty<T> property, @Nullable T value) {
        throw new UnsupportedOperationException("Writing properties via this class is not supported. " +
            "You should instead inject the mutable version of the configuration interface.");
    }
}
