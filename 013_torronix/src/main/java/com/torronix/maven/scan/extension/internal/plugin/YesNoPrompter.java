/*
 * Asks the user a question through Maven's Prompter service and turns the answer into a yes or no
 * confirmation.
 */
package com.torronix.maven.scan.extension.internal.plugin;

import com.google.inject.Inject;
import com.torronix.scan.plugin.internal.console.prompt.ConfirmationPrompter;

import org.apache.maven.api.services.Prompter;
import org.apache.maven.api.services.PrompterException;

public class YesNoPrompter
implements ConfirmationPrompter {
    private final Prompter prompter;

    @Inject
    public YesNoPrompter(Prompter prompter) {
        this.prompter = prompter;
    }

    @Override
    public boolean confirm(String message) {
        try {
            // Only the exact text "yes" confirms; "Yes", "y" or a null answer give false, and so
            // does a PrompterException.
            return "yes".equals(this.prompter.prompt(message));
        }
        catch (PrompterException e) {
            return false;
        }
    }
}
