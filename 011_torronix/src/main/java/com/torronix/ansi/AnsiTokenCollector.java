/*
 * Turns the parser's token stream into a list of styled text segments. The collector tracks the
 * current bold and foreground-colour state. Each non-empty Text token is paired with a description
 * of the state in force and handed straight to the LineFactory. Bold and colour tokens update the
 * state and flush only when they actually change it.
 */
package com.torronix.ansi;

import com.torronix.maven.extension.internal.dep.net.rubygrapefruit.ansi.TextAttributes;
import com.torronix.maven.extension.internal.dep.net.rubygrapefruit.ansi.TextColor;
import com.torronix.maven.extension.internal.dep.net.rubygrapefruit.ansi.Visitor;
import com.torronix.maven.extension.internal.dep.net.rubygrapefruit.ansi.token.BoldOff;
import com.torronix.maven.extension.internal.dep.net.rubygrapefruit.ansi.token.BoldOn;
import com.torronix.maven.extension.internal.dep.net.rubygrapefruit.ansi.token.ForegroundColor;
import com.torronix.maven.extension.internal.dep.net.rubygrapefruit.ansi.token.Text;
import com.torronix.maven.extension.internal.dep.net.rubygrapefruit.ansi.token.Token;
import com.torronix.nullability.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * A visitor which collects ANSI tokens from a line.
 *
 * @param <T> the type of produced tokens
 */
public final class AnsiTokenCollector<T> implements Visitor {

    private final LineFactory<T> factory;
    private final List<T> tokens = new ArrayList<>();

    /**
     * Starts as NORMAL, meaning neither bold nor coloured, and is replaced only when a bold or
     * colour token changes it.
     */
    private TextAttributes attributes = TextAttributes.NORMAL;

    @Nullable
    private String pendingText;

    @Nullable
    private List<String> pendingStyles;

    public AnsiTokenCollector(LineFactory<T> factory) {
        this.factory = factory;
    }

    @Override
    public void visit(Token token) {
        if (token instanceof Text) {
            appendText(((Text) token).getText());
            // The flush follows the append at once, so each non-empty Text token yields exactly
            // one result and text is never merged across tokens.
            flushToken();
        } else if (token instanceof BoldOn) {
            // A BoldOn while already bold is ignored: it neither flushes nor changes state.
            if (!attributes.isBold()) {
                flushToken();
                attributes = attributes.boldOn();
            }
        } else if (token instanceof BoldOff) {
            if (attributes.isBold()) {
                flushToken();
                attributes = attributes.boldOff();
            }
        } else if (token instanceof ForegroundColor) {
            TextColor color = ((ForegroundColor)token).getColor();
            // The colour is compared by equals, so repeating the current colour is ignored.
            if (!attributes.getColor().equals(color)) {
                flushToken();
                attributes = attributes.color(color);
            }
        }
    }

    /**
     * Returns the live internal list, which later visits keep appending to.
     */
    public List<T> getResults() {
        return tokens;
    }

    private void appendText(String text) {
        // Empty text leaves pendingText null, so the flush that follows adds nothing.
        if (text.isEmpty()) {
            return;
        }

        pendingText = text;

        List<String> styleDescriptions = StyleDescriber.describeAttributes(attributes);
        // An empty description becomes null, so the factory receives null for unstyled text. Bold
        // text in the default colour, for example, gets ["bold"].
        pendingStyles = styleDescriptions.isEmpty() ? null : styleDescriptions;
    }

    private void flushToken() {
        if (pendingText != null) {
            tokens.add(factory.create(pendingText, pendingStyles));
            pendingText = null;
        }
        // Styles are cleared even when no text was pending, so no stale style carries over.
        pendingStyles = null;
    }
}
