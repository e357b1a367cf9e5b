/*
 * Registry of callbacks that all receive the same input when invoke runs. Each callback is
 * isolated, so one that throws is reported and the rest still run. After the first invoke, add
 * only logs a warning and drops the action. Subclasses supply the label used in these messages.
 */
package com.torronix.scan.plugin.internal.service;

import com.torronix.scan.plugin.internal.FeedbackReporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

abstract class BuildActions<T> {

    private final List<Consumer<? super T>> actions = Collections.synchronizedList(new ArrayList<>());
    /**
     * Set by the first invoke and never cleared. invoke can run again over the same actions, but
     * no new action can join.
     */
    private final AtomicBoolean invoked = new AtomicBoolean();
    private final FeedbackReporter feedbackReporter;
    private final String actionsType;
    private final boolean logWarningWord;

    BuildActions(FeedbackReporter feedbackReporter, String buildActionsType, boolean logWarningWord) {
        this.feedbackReporter = feedbackReporter;
        this.actionsType = buildActionsType;
        this.logWarningWord = logWarningWord;
    }

    public void add(Consumer<? super T> action) {
        if (canAdd()) {
            actions.add(action);
        }
    }

    private boolean canAdd() {
        if (invoked.get()) {
            feedbackReporter.warn(warningPrefix() + "Adding build scan " + actionsType + " actions is not allowed once their invocation has started. Newly added action wil be ignored.");
            return false;
        }
        return true;
    }

    public void invoke(T actionInput) {
        invoked.set(true);
        // The copy lets the loop run without holding the synchronized list's lock while callbacks
        // execute.
        List<Consumer<? super T>> snapshot = new ArrayList<>(actions);
        for (Consumer<? super T> action : snapshot) {
            try {
                action.accept(actionInput);
            } catch (Exception e) {
                // Only Exception is caught here, so an Error from a callback propagates and the
                // remaining callbacks do not run.
                feedbackReporter.error(warningPrefix() + "Error invoking build scan " + actionsType + " action", e);
            }
        }
    }

    private String warningPrefix() {
        // When the flag is set, each message starts on a new line with a WARNING label; otherwise
        // there is no prefix.
        return logWarningWord ? "\nWARNING: " : "";
    }

}
