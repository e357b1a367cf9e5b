/*
 * Plexus converter that fills configuration fields of type java.nio.file.Path from strings,
 * reusing the stock File conversion.
 */
package com.torronix.maven.common.configuration;

import java.io.File;
import java.nio.file.Path;

import org.codehaus.plexus.component.configurator.ComponentConfigurationException;
import org.codehaus.plexus.component.configurator.converters.basic.AbstractBasicConverter;
import org.codehaus.plexus.component.configurator.converters.basic.FileConverter;

public class PathConverter extends AbstractBasicConverter {

    private final FileConverter converter = new FileConverter();

    @Override
    public boolean canConvert(Class<?> aClass) {
        // Exact class equality, so only Path itself is claimed, not its subtypes.
        return Path.class.equals(aClass);
    }

    @Override
    public Object fromString(String value) throws ComponentConfigurationException {
        Object converted = converter.fromString(value);
        // Anything other than a File, including null, is returned unchanged.
        return converted instanceof File ? ((File) converted).toPath() : converted;
    }
}
