/*
 * Wraps another BuildScanPublisher and forwards a publish only when the server configuration
 * allows it; otherwise it logs the reasons and returns an empty PublishResult. Configuration
 * warnings block publishing outright. With no warnings, the default server also needs a passing
 * terms-of-service agreement check, while any other server is accepted without that check.
 */
package com.torronix.scan.plugin.internal.publish;

import com.torronix.scan.plugin.internal.spool.SpoolOutcome;
import com.torronix.scan.plugin.internal.logging.BuildScanLogger;
import com.torronix.scan.plugin.internal.service.ServerConfig;
import com.torronix.scan.plugin.internal.service.TermsOfService;

import java.util.List;

public final class TermsCheckingPublisher implements BuildScanPublisher {
    private final BuildScanPublisher delegate;
    private final TermsOfService termsOfServiceValidator;
    private final ServerConfig buildScanServer;
    private final BuildScanLogger logger;

    public TermsCheckingPublisher(BuildScanPublisher delegate,
                                  TermsOfService termsOfServiceValidator,
                                  ServerConfig buildScanServer,
                                  BuildScanLogger logger) {
        this.delegate = delegate;
        this.termsOfServiceValidator = termsOfServiceValidator;
        this.buildScanServer = buildScanServer;
        this.logger = logger;
    }

    @Override
    public PublishResult publish(SpoolOutcome spooling) {
        return isPublishAllowed() ? delegate.publish(spooling) : PublishResult.empty();
    }

    private boolean isPublishAllowed() {
        List<String> errorMsg = buildScanServer.getWarnings();
        if (errorMsg.isEmpty()) {
            if (buildScanServer.isDefaultServer()) {
                // refresh runs before checkAgreement on every publish, so the agreement is
                // evaluated again on each call rather than reusing an earlier result.
                termsOfServiceValidator.refresh();
                TermsOfService.ValidationResult validationResult = termsOfServiceValidator.checkAgreement();
                if (validationResult.valid) {
                    return true;
                } else {
                    logValidationErrors(validationResult);
                    return false;
                }
            } else {
                // config is not default, but no errors
                return true;
            }
        } else {
            // Warnings are wrapped as a failed result with fromCli false, so the
            // configuration-problem header is logged above them.
            logValidationErrors(TermsOfService.ValidationResult.failure(false, errorMsg));
            return false;
        }
    }

    private void logValidationErrors(TermsOfService.ValidationResult validationResult) {
        // Output is a blank line, then, unless the result came from the command line, a
        // failure-styled header and another blank line, then each error message as its own info
        // line.
        logger.info("");
        if (!validationResult.fromCli) {
            logger.info(BuildScanLogger.LogStyle.Failure, "The build scan was not published due to a configuration problem.");
            logger.info("");
        }
        validationResult.errorMessages.forEach(logger::info);
    }


}
