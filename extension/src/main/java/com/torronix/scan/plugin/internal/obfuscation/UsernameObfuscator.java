/*
 * Username masking function that returns each username unchanged until one replacement is
 * installed; its warnings name the property 'username'.
 */
package com.torronix.scan.plugin.internal.obfuscation;

import com.torronix.scan.plugin.internal.FeedbackReporter;

import java.util.function.Function;

public final class UsernameObfuscator extends Obfuscator<String, String> {

    UsernameObfuscator(FeedbackReporter feedbackReporter, boolean logWarningWord) {
        super(feedbackReporter, logWarningWord, "username", Function.identity());
    }

}
