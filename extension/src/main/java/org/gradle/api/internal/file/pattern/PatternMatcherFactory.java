package org.gradle.api.internal.file.pattern;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Ant-style patterns: segments split on '/' or '\', '**' matches any number of segments, '*' and
 * '?' match within one segment, and a trailing separator stands for '**'.
 */
public final class PatternMatcherFactory {
    private PatternMatcherFactory() {
    }

    /**
     * With partialMatchDirs, a directory also matches when it could be the start of a matching
     * path, so a walk can enter it.
     */
    public static PatternMatcher getPatternMatcher(boolean partialMatchDirs, boolean caseSensitive, String pattern) {
        String normalized = pattern.replace('\\', '/');
        if (normalized.endsWith("/")) {
            normalized += "**";
        }
        List<Pattern> segments = new ArrayList<>();
        for (String segment : normalized.split("/")) {
            if (!segment.isEmpty()) {
                segments.add("**".equals(segment) ? null : toRegex(segment, caseSensitive));
            }
        }
        return (path, isFile) -> matches(segments, 0, path, 0, partialMatchDirs && !isFile);
    }

    private static Pattern toRegex(String segment, boolean caseSensitive) {
        StringBuilder regex = new StringBuilder();
        for (char c : segment.toCharArray()) {
            if (c == '*') {
                regex.append(".*");
            } else if (c == '?') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    /**
     * A null pattern segment is '**'.
     */
    private static boolean matches(List<Pattern> pattern, int p, String[] path, int s, boolean partial) {
        if (s == path.length) {
            if (partial) {
                return true;
            }
            for (int i = p; i < pattern.size(); i++) {
                if (pattern.get(i) != null) {
                    return false;
                }
            }
            return true;
        }
        if (p == pattern.size()) {
            return false;
        }
        Pattern segment = pattern.get(p);
        if (segment == null) {
            return matches(pattern, p + 1, path, s, partial) || matches(pattern, p, path, s + 1, partial);
        }
        return segment.matcher(path[s]).matches() && matches(pattern, p + 1, path, s + 1, partial);
    }
}
