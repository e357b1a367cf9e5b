/*
 * Lets Maven configuration bind values of type java.nio.file.Path by reusing the stock
 * FileConverter's string handling and turning the resulting File into a Path. canConvert matches
 * only the exact Path class, not its subtypes.
 */
package com.torronix.maven.common.configuration;

import java.io.File;
import java.nio.file.Path;

import org.codehaus.plexus.component.configurator.ComponentConfigurationException;
import org.codehaus.plexus.component.configurator.converters.basic.AbstractBasicConverter;
import org.codehaus.plexus.component.configurator.converters.basic.FileConverter;

/**
 * Handles plugin configuration values of type java.nio.file.Path. The default converter from Maven handles java.io.File.
 */
public class PathConverter extends AbstractBasicConverter {

    private final FileConverter fileConverter = new FileConverter();

    @Override
    public boolean canConvert(Class<?> type) {
        return Path.class.equals(type);
    }

    @Override
    public Object fromString(String value) throws ComponentConfigurationException {
        // Any result that is not a File is returned unchanged, so this converter adds no handling
        // of its own beyond the Path conversion.
        Object converted = fileConverter.fromString(value);
        if (converted instanceof File) {
            return ((File)converted).toPath();
        }
        return converted;
    }
}
