/*
 * Sorts a map of system properties into cache inputs. The path-list properties java.endorsed.dirs,
 * java.library.path and java.ext.dirs are split on the platform path separator and recorded as
 * file sets with classpath normalization. java.io.tmpdir is dropped, and every other property is
 * kept in one otherProperties input, in the source map's iteration order. All inputs are written
 * after the loop, so each key is written at most once.
 */
package com.torronix.maven.plugin.version.recorder;

import com.torronix.maven.caching.disabled.CommandLine;
import com.torronix.maven.caching.disabled.NormalizationStrategy;
import com.torronix.maven.mojo.config.property.MojoContext;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableSet;
import com.torronix.maven.extension.internal.dep.org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class SystemPropertiesCollector {

    private static final Set<String> ignoredProperties = ImmutableSet.of(
        "java.io.tmpdir"
    );

    public void collect(MojoContext<Map<String, String>> context) {
        // Null means the property was absent, so no file set is written for it.
        List<String> endorsedDirs = null;
        List<String> libraryPath = null;
        List<String> extDirs = null;
        Map<String, String> otherProperties = new LinkedHashMap<>();

        for (Map.Entry<String, String> entry : context.getSource().entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            switch (name) {
                case "java.endorsed.dirs":
                    if (endorsedDirs == null) {
                        endorsedDirs = new ArrayList<>();
                    }
                    // On a ':' separator, /a:/b gives /a and /b, and empty segments are skipped. A
                    // null value, as for a property given without '=', makes requireNonNull throw.
                    endorsedDirs.addAll(Arrays.asList(Objects.requireNonNull(StringUtils.split(value, File.pathSeparator))));
                    break;
                case "java.library.path":
                    if (libraryPath == null) {
                        libraryPath = new ArrayList<>();
                    }
                    libraryPath.addAll(Arrays.asList(Objects.requireNonNull(StringUtils.split(value, File.pathSeparator))));
                    break;
                case "java.ext.dirs":
                    if (extDirs == null) {
                        extDirs = new ArrayList<>();
                    }
                    extDirs.addAll(Arrays.asList(Objects.requireNonNull(StringUtils.split(value, File.pathSeparator))));
                    break;
                default:
                    if (!ignoredProperties.contains(name)) {
                        // Values may be null for properties given without '='; they are kept as
                        // null.
                        otherProperties.put(name, value);
                    }
                    break;
            }
        }

        MojoContext.InputBuilder inputs = context.inputs();
        if (endorsedDirs != null) {
            inputs.fileSet("java.endorsed.dirs", endorsedDirs).withNormalizer(NormalizationStrategy.CLASSPATH);
        }
        if (libraryPath != null) {
            inputs.fileSet("java.library.path", libraryPath).withNormalizer(NormalizationStrategy.CLASSPATH);
        }
        if (extDirs != null) {
            inputs.fileSet("java.ext.dirs", extDirs).withNormalizer(NormalizationStrategy.CLASSPATH);
        }
        if (!otherProperties.isEmpty()) {
            inputs.property("otherProperties", CommandLine.fromMap(otherProperties));
        }
    }

}
