package com.torronix.scan.plugin.internal.obfuscation;

import com.torronix.scan.plugin.internal.FeedbackReporter;

import java.util.function.Function;

/**
 * Defaults to identity: hostnames pass through unchanged until a replacement is set.
 */
public final class HostnameObfuscator extends Obfuscator<String, String> {

    HostnameObfuscator(FeedbackReporter feedbackReporter, boolean logWarningWord) {
        super(feedbackReporter, logWarningWord, "hostname", Function.identity());
    }
}
