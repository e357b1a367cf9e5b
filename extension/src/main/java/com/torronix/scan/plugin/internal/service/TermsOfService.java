/*
 * Validates a terms-of-service agreement, made of an agreement URL and an agreed version, against
 * a required version and one fixed URL. It returns a ValidationResult with lines for the user.
 * Subclasses supply property names, help URLs, message formats and refresh, and they set the
 * protected fields. checkAgreement reports only the first problem it finds, and fromCli changes
 * the message style for a version mismatch.
 */
package com.torronix.scan.plugin.internal.service;

import com.torronix.scan.plugin.internal.IoUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class TermsOfService {

    protected String agreementUrl;

    protected String agreedTerms;

    /**
     * Not assigned in this class, so it stays false unless a subclass sets it.
     */
    protected boolean fromCli;

    public abstract void refresh();

    protected abstract boolean isValueRequired();

    protected abstract String getRequiredVersion();

    protected abstract String getVersionPropertyName();

    protected abstract String getAgreementPropertyName();

    protected abstract String getTermsHelpUrl();

    protected abstract String getServerHelpUrl();

    protected abstract String getMismatchMessage();

    protected abstract List<String> buildErrorLines(String propertyName, String expectedValue, String specifiedValue);

    protected void setAgreementUrl(String value) {
        this.agreementUrl = value;
    }

    public String getAgreementUrl() {
        return agreementUrl;
    }

    protected void setAgreedTerms(String value) {
        this.agreedTerms = value;
    }

    public String getAgreedTerms() {
        return agreedTerms;
    }

    public ValidationResult checkAgreement() {
        // Checks run from broadest to narrowest: both values missing, then each one missing, then
        // a wrong version, then a wrong URL. A null or empty value counts as missing.
        if (IoUtils.isNullOrEmpty(agreedTerms) && IoUtils.isNullOrEmpty(agreementUrl)) {
            return ValidationResult.failure(fromCli, withHelpLines("The Gradle Terms of Service have not been agreed to."));
        }

        if (IoUtils.isNullOrEmpty(agreedTerms)) {
            return ValidationResult.failure(fromCli, withHelpLines("The Gradle Terms of Service agreement is incomplete as the '" + getVersionPropertyName() + "' value has not been set to '" + getRequiredVersion() + "'."));
        }

        if (IoUtils.isNullOrEmpty(agreementUrl)) {
            return ValidationResult.failure(fromCli, withHelpLines("The Gradle Terms of Service agreement is incomplete as the '" + getAgreementPropertyName() + "' value has not been set to '" + "https://torronix.com/terms-of-service" + "'."));
        }

        // From the command line, a wrong version gets the subclass's mismatch message plus help
        // lines. Otherwise the error names the property, and the given value is passed as null
        // when isValueRequired is true.
        if (!getRequiredVersion().equals(agreedTerms)) {
            return fromCli
                ? ValidationResult.failure(true, withHelpLines(getMismatchMessage()))
                : ValidationResult.failure(false, buildErrorLines(getVersionPropertyName(), getRequiredVersion(), isValueRequired() ? null : agreedTerms));
        }

        // A wrong URL is always reported through buildErrorLines, whatever the value of fromCli.
        if (!"https://torronix.com/terms-of-service".equals(agreementUrl)) {
            return ValidationResult.failure(fromCli, buildErrorLines(getAgreementPropertyName(), "https://torronix.com/terms-of-service", agreementUrl));
        }

        return ValidationResult.success();
    }

    public static class ValidationResult {

        public final boolean valid;
        /**
         * Boxed so that success can leave it null; every failure sets it.
         */
        public final Boolean fromCli;
        public final List<String> errorMessages;

        private ValidationResult(boolean valid, Boolean fromCli, List<String> errorMessages) {
            this.valid = valid;
            this.fromCli = fromCli;
            this.errorMessages = errorMessages;
        }

        public static ValidationResult success() {
            return new ValidationResult(true, null, Collections.emptyList());
        }

        public static ValidationResult failure(boolean fromCli, List<String> errorMessages) {
            return new ValidationResult(false, fromCli, errorMessages);
        }
    }

    protected List<String> withHelpLines(String... firstLines) {
        // Adds five fixed lines after the given ones: a blank line, the terms help link, a blank
        // line, a server hint and the server help link. For example, one message becomes six
        // lines.
        String[] allLines = new String[firstLines.length + 5];
        System.arraycopy(firstLines, 0, allLines, 0, firstLines.length);
        int nextLine = firstLines.length;
        allLines[nextLine++] = "";
        allLines[nextLine++] = "For more information, please see " + getTermsHelpUrl() + ".";
        allLines[nextLine++] = "";
        allLines[nextLine++] = "Alternatively, if you are using Gradle Enterprise, specify the server location.";
        // nextLine is not incremented here because this write fills the last slot of the array.
        allLines[nextLine] = "For more information, please see " + getServerHelpUrl() + ".";

        return Arrays.asList(allLines);
    }

}
