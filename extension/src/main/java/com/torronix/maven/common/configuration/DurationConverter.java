/*
 * Plexus converter that turns configuration strings into java.time.Duration values, wrapping parse
 * failures as configuration errors.
 */
package com.torronix.maven.common.configuration;

import java.time.Duration;
import java.time.format.DateTimeParseException;

import org.codehaus.plexus.component.configurator.ComponentConfigurationException;
import org.codehaus.plexus.component.configurator.converters.basic.AbstractBasicConverter;

class DurationConverter extends AbstractBasicConverter {

    @Override
    public boolean canConvert(Class<?> type) {
        return Duration.class.equals(type);
    }

    @Override
    protected Object fromString(String str) throws ComponentConfigurationException {
        try {
            // Duration.parse accepts only ISO-8601 forms: "PT10M" gives ten minutes and "P7D"
            // seven days, while "10m" throws and is rethrown with the offending text in the
            // message.
            return Duration.parse(str);
        } catch (DateTimeParseException e) {
            throw new ComponentConfigurationException("Cannot convert '" + str + "' to Duration", e);
        }
    }

}
