/*
 * Supplies an interceptor for ConfigurationBinder that makes bound properties read-only: each read
 * first finalizes the property and then returns the default resolved value, while every write
 * throws UnsupportedOperationException.
 */
package com.torronix.maven.common.configuration;

import com.torronix.nullability.Nullable;

public final class ReadOnlyInterceptors {

    private ReadOnlyInterceptors() {}

    public static ConfigurationBinder.PropertyInterceptor create() {
        return new ConfigurationBinder.PropertyInterceptor() {
            @Override
            public Object get(ConfigProperty property) {
                property.finalizeValue();
                return ConfigurationBinder.PropertyInterceptor.super.get(property);
            }

            @Override
            public void set(ConfigProperty property, @Nullable Object value) {
                throw new UnsupportedOperationException("Writing properties via this class is not supported. You should instead inject the mutable version of the configuration interface.");
            }
        };
    }
}
