/*
 * Fixed set of normalizers whose ids equal their constant names, so NAME_ONLY.getId() returns
 * "NAME_ONLY"; getId is what makes them Normalizers.
 */
package com.torronix.maven.caching.disabled;

public enum NormalizationStrategy implements Normalizer {

    IGNORED_PATH("IGNORED_PATH"),
    NAME_ONLY("NAME_ONLY"),
    RELATIVE_PATH("RELATIVE_PATH"),
    ABSOLUTE_PATH("ABSOLUTE_PATH"),
    CLASSPATH("CLASSPATH"),
    COMPILE_CLASSPATH("COMPILE_CLASSPATH"),
    OUTPUT("OUTPUT");

    private final String identifier;

    NormalizationStrategy(String id) {
        this.identifier = id;
    }

    @Override
    public String getId() {
        return identifier;
    }
}
