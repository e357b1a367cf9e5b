/*
 * Checks that an acceptance value and an agreement URL were both supplied and match what is
 * expected, returning a Result with user-facing lines on failure. Subclasses supply the expected
 * value, property names, help links and message wording. Callers set the two values, then call
 * validate. Checks run in a fixed order and the first failure wins: both missing, value missing,
 * URL missing, value mismatched, URL mismatched.
 */
package com.torronix.scan.plugin.internal.config;

import com.torronix.scan.plugin.internal.Strings;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class TermsOfServiceAgreement {

    protected String agreementUrl;
    protected String acceptedValue;
    /**
     * Set only by subclasses. It is copied into every failure Result and selects the command-line
     * message in the value-mismatch case.
     */
    protected boolean fromCli;

    public abstract void prepare();

    protected abstract boolean isAcceptedValueOptional();

    protected abstract String expectedValue();

    protected abstract String acceptedValueProperty();

    protected abstract String termsUrlProperty();

    protected abstract String helpUrl();

    protected abstract String serverHelpUrl();

    protected abstract String cliErrorMessage();

    protected abstract List<String> buildMessages(String property, String expectedValue, String actualValue);

    public void setAgreementUrl(String agreementUrl) {
        this.agreementUrl = agreementUrl;
    }

    public String getAgreementUrl() {
        return agreementUrl;
    }

    public void setAcceptedValue(String agree) {
        this.acceptedValue = agree;
    }

    public String getAcceptedValue() {
        return acceptedValue;
    }

    public Result validate() {
        if (Strings.isNullOrEmpty(this.acceptedValue) && Strings.isNullOrEmpty(this.agreementUrl)) {
            return Result.failure(fromCli, withHelpText("The Gradle Terms of Service have not been agreed to."));
        }

        if (Strings.isNullOrEmpty(this.acceptedValue)) {
            return Result.failure(fromCli, withHelpText(
                    "The Gradle Terms of Service agreement is incomplete as the '" +
                            acceptedValueProperty() + "' value has not been set to '" + expectedValue() + "'."
            ));
        }

        if (Strings.isNullOrEmpty(this.agreementUrl)) {
            return Result.failure(fromCli, withHelpText(
                    "The Gradle Terms of Service agreement is incomplete as the '" +
                            termsUrlProperty() + "' value has not been set to '" + "https://torronix.com/terms-of-service" + "'."
            ));
        }

        if (!expectedValue().equals(acceptedValue)) {
            // From the command line a fixed message with help text is used. Otherwise the built
            // messages get the actual value, or null when the subclass marks the value optional.
            return fromCli
                    ? Result.failure(true, withHelpText(cliErrorMessage()))
                    : Result.failure(false, buildMessages(acceptedValueProperty(), expectedValue(), isAcceptedValueOptional() ? null : acceptedValue));
        }

        // Compared exactly with equals, so a trailing slash or different case counts as a
        // mismatch.
        if (!"https://torronix.com/terms-of-service".equals(agreementUrl)) {
            return Result.failure(fromCli, buildMessages(termsUrlProperty(), "https://torronix.com/terms-of-service", agreementUrl));
        }

        return Result.success();
    }

    protected List<String> withHelpText(String... lines) {
        // Five lines are appended after the given ones: blank, help link, blank, server hint,
        // server help link. One message yields six lines, backed by this array.
        String[] allLines = new String[lines.length + 5];
        System.arraycopy(lines, 0, allLines, 0, lines.length);
        int nextLine = lines.length;
        allLines[nextLine++] = "";
        allLines[nextLine++] = "For more information, please see " + helpUrl() + ".";
        allLines[nextLine++] = "";
        allLines[nextLine++] = "Alternatively, if you are using Gradle Enterprise, specify the server location.";
        // No increment here because this fills the last slot of the array.
        allLines[nextLine] = "For more information, please see " + serverHelpUrl() + ".";
        return Arrays.asList(allLines);
    }

    public static class Result {
        public final boolean valid;
        /**
         * Boxed so that success can leave it null, since no source applies to a passing check.
         */
        public final Boolean fromCli;
        public final List<String> errorMessages;

        private Result(boolean isValid, Boolean isFromCli, List<String> errorMsgs) {
            this.valid = isValid;
            this.fromCli = isFromCli;
            this.errorMessages = errorMsgs;
        }

        public static Result success() {
            return new Result(true, null, Collections.emptyList());
        }

        public static Result failure(boolean isFromCli, List<String> errorMsgs) {
            return new Result(false, isFromCli, errorMsgs);
        }
    }
}
