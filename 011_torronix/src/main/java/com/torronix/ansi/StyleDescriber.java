package com.torronix.ansi;

import com.torronix.maven.extension.internal.dep.net.rubygrapefruit.ansi.TextAttributes;
import com.torronix.maven.extension.internal.dep.net.rubygrapefruit.ansi.TextColor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Converts ANSI text attributes to human-readable style descriptions.
 */
public final class StyleDescriber {

    /**
     * Returns a human-readable name for the given color.
     *
     * @param color the text color
     * @return a human-readable name for the given color.
     */
    public static String describeColor(TextColor color) {
        // A bright color named "red" gives "bright-red"; a normal one gives just its name.
        return color.isBright() ? "bright-" + color.getName() : color.getName();
    }

    /**
     * Returns a list of text attributes describing the given text attributes.
     *
     * @param attributes the ANSI text attributes
     * @return a list of descriptions of the given text attributes
     */
    public static List<String> describeAttributes(TextAttributes attributes) {
        boolean isBold = attributes.isBold();
        boolean hasColor = !attributes.getColor().isDefault();

        // The empty list is immutable; callers must not add to it.
        if (!isBold && !hasColor) {
            return Collections.emptyList();
        }

        // Bold always comes before the color, e.g. ["bold", "bright-red"]; the default color is
        // never listed.
        List<String> descriptions = new ArrayList<>(2);
        if (isBold) {
            descriptions.add("bold");
        }
        if (hasColor) {
            descriptions.add(describeColor(attributes.getColor()));
        }

        return descriptions;
    }

}
