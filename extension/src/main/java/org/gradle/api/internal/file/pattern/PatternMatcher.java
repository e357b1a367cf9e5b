package org.gradle.api.internal.file.pattern;

/**
 * Matches a relative path, given as its segments, and whether it names a file.
 */
public interface PatternMatcher {
    PatternMatcher MATCH_ALL = (segments, isFile) -> true;

    boolean test(String[] segments, boolean isFile);

    default PatternMatcher and(PatternMatcher other) {
        return (segments, isFile) -> test(segments, isFile) && other.test(segments, isFile);
    }

    default PatternMatcher or(PatternMatcher other) {
        return (segments, isFile) -> test(segments, isFile) || other.test(segments, isFile);
    }

    default PatternMatcher negate() {
        return (segments, isFile) -> !test(segments, isFile);
    }
}
