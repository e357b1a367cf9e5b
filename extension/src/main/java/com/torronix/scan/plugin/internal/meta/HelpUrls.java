/*
 * Maps each supported build tool type to its authentication help URL, held in a fixed EnumMap.
 */
package com.torronix.scan.plugin.internal.meta;

import com.torronix.scan.version.BuildToolType;

import java.util.EnumMap;
import java.util.Map;

public class HelpUrls {

    private static final Map<BuildToolType, String> helpLinks = new EnumMap<BuildToolType, String>(BuildToolType.class) {{
        put(BuildToolType.GRADLE, "https://help.example/build-plugin-auth");
        put(BuildToolType.MAVEN, "https://help.example/maven-extension-auth");
    }};

    public static String getHelpUrl(BuildToolType buildToolType) {
        // computeIfAbsent serves as a guarded lookup: a type without an entry throws with its
        // display name before anything is stored, so the map never grows.
        return helpLinks.computeIfAbsent(buildToolType, unknownType -> {
            // Only GRADLE and MAVEN have help links
            throw new IllegalStateException(unknownType.getDisplayName());
        });
    }

}
