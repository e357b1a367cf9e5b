/*
 * Plexus converter that lets configuration fields of type java.nio.file.Path be filled from text.
 * It claims exactly the Path type, delegates parsing to a FileConverter, and turns the resulting
 * File into a Path.
 */
package com.torronix.maven.common.configuration;

import java.io.File;
import java.nio.file.Path;

import org.codehaus.plexus.component.configurator.ComponentConfigurationException;
import org.codehaus.plexus.component.configurator.converters.basic.AbstractBasicConverter;
import org.codehaus.plexus.component.configurator.converters.basic.FileConverter;

public class PathConverter extends AbstractBasicConverter {

	private final FileConverter fileConverter = new FileConverter();

	@Override
	public boolean canConvert(Class<?> type) {
		return Path.class.equals(type);
	}

	@Override
	public Object fromString(String value) throws ComponentConfigurationException {
		Object converted = fileConverter.fromString(value);
		// Any result that is not a File is passed through unchanged.
		if (converted instanceof File) {
			converted = ((File) converted).toPath();
		}
		return converted;
	}
}
