/*
 * Decides whether publishing may proceed. It returns the server's connection spec when the
 * configuration is valid, or null after logging why not. Server validation errors take priority.
 * The terms-of-service check runs only when there are no such errors and the server requires it.
 */
package com.torronix.scan.plugin.internal.publish;

import com.torronix.scan.common.client.connection.ConnectionSpec;
import com.torronix.scan.plugin.internal.config.server.ValidatableBuildScanServer;
import com.torronix.scan.plugin.internal.config.terms.TermsOfServiceValidator;
import com.torronix.scan.plugin.internal.logging.Logger;

import java.util.List;

public final class PublishPrecheck {

    /**
     * Null is the only signal of failure, and by the time it is returned the reason has already
     * been logged. The validator must run validate() before getResult() is read.
     */
    public static ConnectionSpec resolve(Logger log, ValidatableBuildScanServer server, TermsOfServiceValidator termsOfServiceValidator) {
        List<String> errorMsg = server.validationErrors();
        if (errorMsg.isEmpty()) {
            if (server.requiresTermsOfService()) {
                termsOfServiceValidator.validate();
                TermsOfServiceValidator.ValidationResult validationResult = termsOfServiceValidator.getResult();
                if (validationResult.valid) {
                    return server.connectionSpec();
                } else {
                    reportValidation(validationResult, log);
                    return null;
                }
            } else {
                return server.connectionSpec();
            }
        } else {
            // Server errors are wrapped as an invalid ValidationResult so that both failure paths
            // go through the same reporting method.
            reportValidation(TermsOfServiceValidator.ValidationResult.of(false, errorMsg), log);
            return null;
        }
    }

    /**
     * Prints a blank line, an optional failure header followed by a blank line, each message on
     * its own line, and a closing blank line.
     */
    private static void reportValidation(TermsOfServiceValidator.ValidationResult validationResult, Logger log) {
        log.lifecycle("");
        if (!validationResult.omitFailureHeader) {
            log.logStyled(Logger.Style.Failure, "The build scan was not published due to a configuration problem.");
            log.lifecycle("");
        }
        validationResult.messages.forEach(log::lifecycle);
        log.lifecycle("");
    }

}
