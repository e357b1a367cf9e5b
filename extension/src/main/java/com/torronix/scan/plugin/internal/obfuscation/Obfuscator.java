package com.torronix.scan.plugin.internal.obfuscation;

import com.torronix.scan.plugin.internal.FeedbackReporter;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

/**
 * A wrapper for a {@link Function} that obfuscates a field. The obfuscator can be replaced only once;
 * further attempts are ignored and reported as a warning.
 *
 * @param <I> the type of data that will be obfuscated
 * @param <O> the type of the obfuscated data
 */
public abstract class Obfuscator<I, O> implements Function<I, O> {

    private final AtomicBoolean obfuscatorSet = new AtomicBoolean();
    private final FeedbackReporter feedbackReporter;
    private final boolean logWarningWord;
    private final String propertyName;
    private Function<? super I, ? extends O> obfuscator;

    Obfuscator(FeedbackReporter feedbackReporter, boolean logWarningWord, String propertyName, Function<I, O> defaultObfuscator) {
        this.feedbackReporter = feedbackReporter;
        this.logWarningWord = logWarningWord;
        this.propertyName = propertyName;
        this.obfuscator = defaultObfuscator;
    }

    /**
     * Only the first call replaces the default function. Later calls leave it unchanged and send a
     * warning through the feedback reporter.
     */
    public void setObfuscator(Function<? super I, ? extends O> obfuscator) {
        if (obfuscatorSet.compareAndSet(false, true)) {
            this.obfuscator = obfuscator;
        } else {
            feedbackReporter.warn(warningPrefix() + "Adding obfuscator for '" + propertyName + "' is not allowed since it was already set. Newly added obfuscator will be ignored.");
        }
    }

    @Override
    public O apply(I input) {
        // Every result passes validate before it is returned, so a subclass can reject bad output
        // from a replacement function.
        O obfuscated = obfuscator.apply(input);
        validate(obfuscated);
        return obfuscated;
    }

    protected void validate(O obfuscated) {
    }

    private String warningPrefix() {
        // With logWarningWord set, the warning starts on a new line with "WARNING: "; otherwise
        // the message is sent bare.
        return logWarningWord ? "\nWARNING: " : "";
    }
}
