/*
 * Turns a map of system properties into cache inputs. The endorsed, library and extension
 * directory properties become CLASSPATH file sets, java.io.tmpdir is dropped, and everything else
 * is recorded together as one "otherProperties" command line. Properties are handled in the map's
 * iteration order.
 */
package com.torronix.maven.cache.support.jvm;

import com.torronix.maven.cache.support.BuildContext;
import com.torronix.maven.build.cache.normalization.CommandLine;
import com.torronix.maven.build.cache.normalization.PathType;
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

/**
 * Extract cacheable components from system properties.
 *
 * The {@code java.io.tmpdir} property is ignored.
 */
public class SystemPropertiesProcessor {
    private static final Set<String> safeProperties = ImmutableSet.of(
        "java.io.tmpdir"
    );

    public void process(BuildContext<Map<String, String>> context) {
        // null means the property was not seen, so its file set is skipped; a present but empty
        // value yields an empty list that is still registered.
        List<String> endorsedDirs = null;
        List<String> libraryPath = null;
        List<String> extDirs = null;
        Map<String, String> otherProperties = new LinkedHashMap<>();

        for (Map.Entry<String, String> entry : context.getValue().entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            switch (name) {
                case "java.endorsed.dirs":
                    if (endorsedDirs == null) {
                        endorsedDirs = new ArrayList<>();
                    }
                    // e.g. "/a:/b" with ":" as separator gives ["/a", "/b"], and empty segments
                    // are skipped; a null value, such as from "-Djava.endorsed.dirs" with no "=",
                    // makes requireNonNull throw NullPointerException.
                    endorsedDirs.addAll(Arrays.asList(Objects.requireNonNull(StringUtils.split(value, File.pathSeparator))));
                    break;
                case "java.library.path":
                    if (libraryPath == null) {
                        libraryPath = new ArrayList<>();
                    }
                    // Same splitting and null rule as java.endorsed.dirs.
                    libraryPath.addAll(Arrays.asList(Objects.requireNonNull(StringUtils.split(value, File.pathSeparator))));
                    break;
                case "java.ext.dirs":
                    if (extDirs == null) {
                        extDirs = new ArrayList<>();
                    }
                    extDirs.addAll(Arrays.asList(Objects.requireNonNull(StringUtils.split(value, File.pathSeparator))));
                    break;
                default:
                    // java.io.tmpdir is left out of every input, so a different temp directory
                    // does not change what is recorded.
                    if (!safeProperties.contains(name)) {
                        otherProperties.put(name, value);
                    }
                    break;
            }
        }

        BuildContext.Inputs inputs = context.inputs();
        if (endorsedDirs != null) {
            inputs.fileSet("java.endorsed.dirs", endorsedDirs).withPathType(PathType.CLASSPATH);
        }
        if (libraryPath != null) {
            inputs.fileSet("java.library.path", libraryPath).withPathType(PathType.CLASSPATH);
        }
        if (extDirs != null) {
            inputs.fileSet("java.ext.dirs", extDirs).withPathType(PathType.CLASSPATH);
        }
        if (!otherProperties.isEmpty()) {
            // Recorded as one property holding the remaining names and values, in the order they
            // were met.
            inputs.property("otherProperties", CommandLine.fromMap(otherProperties));
        }
    }
}
