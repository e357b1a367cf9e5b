/*
 * Plexus converter that turns configuration text into java.time.Duration using the ISO-8601 form
 * that Duration.parse accepts, such as PT30M for thirty minutes or P7D for seven days.
 */
package com.torronix.maven.common.configuration;

import java.time.Duration;
import java.time.format.DateTimeParseException;

import org.codehaus.plexus.component.configurator.ComponentConfigurationException;
import org.codehaus.plexus.component.configurator.converters.basic.AbstractBasicConverter;

class DurationConverter extends AbstractBasicConverter {

    public boolean canConvert(Class<?> type) {
        return Duration.class.equals(type);
    }

    /**
     * A parse failure becomes a ComponentConfigurationException that names the rejected text and
     * keeps the parse error as its cause.
     */
    protected Object fromString(String value) throws ComponentConfigurationException {
        try {
            return Duration.parse(value);
        } catch (DateTimeParseException e) {
            throw new ComponentConfigurationException("Cannot convert '" + value + "' to Duration", e);
        }
    }

}
