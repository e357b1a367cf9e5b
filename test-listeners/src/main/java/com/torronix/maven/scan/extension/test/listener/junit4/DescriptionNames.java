/*
 * Extracts the method and class names from the string form of a JUnit 4 description.
 */
package com.torronix.maven.scan.extension.test.listener.junit4;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.runner.Description;

final class DescriptionNames {
    // Matches "method(class)" with an optional "[index]" suffix.
    private static final Pattern NAME_PATTERN = Pattern.compile("(.*)\\((.*)\\)(\\[\\d+])?", Pattern.DOTALL);

    static String methodName(Description description) {
        String descriptionString = description.toString();
        if (descriptionString != null) {
            Matcher matcher = matcher(descriptionString);
            if (matcher.matches()) {
                // Example: check(pkg.SomeTest)[2] gives the method check, and className gives
                // pkg.SomeTest for the same string.
                return matcher.group(1);
            }
        }
        // A string that does not match, such as a plain class description, falls back to the fixed
        // name classMethod.
        return "classMethod";
    }

    static String className(Description description) {
        String descriptionString = description.toString();
        if (descriptionString != null) {
            Matcher matcher = matcher(descriptionString);
            // Without a match, the whole string is used as the class name.
            return matcher.matches() ? matcher.group(2) : descriptionString;
        } else {
            return "";
        }
    }

    private static Matcher matcher(String description) {
        return NAME_PATTERN.matcher(description);
    }

    private DescriptionNames() {
    }
}
