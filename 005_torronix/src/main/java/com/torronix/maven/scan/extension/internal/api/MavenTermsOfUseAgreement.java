/*
 * Maven-specific terms-of-use agreement built on the shared TermsOfUseAgreement. It records where
 * the accept value and the URL came from (XML, system property, programmatic call or convention).
 * That source decides the property name and wording of validation errors. It can ask on the
 * command line unless IDE integration is on or the build runs in batch mode. When IDE integration
 * is on and a prompt would be needed, validate() reports success instead of running the base
 * checks. Instances come from of(), and then the ConfigurationValue overloads of termsOfUseAgree
 * and termsOfUseUrl load the configured values.
 */
package com.torronix.maven.scan.extension.internal.api;

import com.torronix.enterprise.java.util.Exceptions;
import com.torronix.enterprise.version.buildagent.BuildAgentTool;
import com.torronix.maven.common.configuration.ConfigurationValue;
import com.torronix.maven.common.configuration.DevelocitySystemProperty;
import com.torronix.maven.scan.extension.internal.capture.context.EventContext;
import com.torronix.nullability.Nullable;
import com.torronix.scan.eventmodel.maven.MvnBuildModes_1_3;
import com.torronix.scan.plugin.internal.config.terms.Prompter;
import com.torronix.scan.plugin.internal.config.terms.TermsOfUseAgreement;
import com.torronix.scan.plugin.internal.config.terms.TermsOfUseRequirements;
import com.torronix.scan.plugin.internal.logging.LoggingController;
import com.torronix.scan.plugin.internal.meta.HelpUrls;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public final class MavenTermsOfUseAgreement extends TermsOfUseAgreement {

    /**
     * Labels used in messages when the value came from XML or by convention; the *_API constants
     * are used for programmatic sources.
     */
    private static final String TERMS_OF_USE_AGREE_PROPERTY = "<accept/>";
    private static final String TERMS_OF_USE_AGREE_API = "setTermsOfUseAgree()";
    private static final String TERMS_OF_USE_URL_PROPERTY = "<url/>";
    private static final String TERMS_OF_USE_URL_API = "setTermsOfUseUrl()";

    private final boolean ideIntegrationEnabled;
    private final LoggingController logger;
    private final Prompter prompter;
    private final EventContext eventListenerContext;

    /**
     * Both sources stay CONVENTION until the ConfigurationValue overloads below set them; the base
     * String setters called from maybeAcceptTermsOfUseAdhoc leave them unchanged.
     */
    private ConfigurationValue.Source termsOfUseAgreeValueSource = ConfigurationValue.Source.CONVENTION;
    private ConfigurationValue.Source termsOfUseAgreementUrlValueSource = ConfigurationValue.Source.CONVENTION;

    MavenTermsOfUseAgreement(
        boolean ideIntegrationEnabled,
        LoggingController logger,
        Prompter prompter,
        EventContext eventListenerContext
    ) {
        super(new TermsOfUseRequirements());
        this.ideIntegrationEnabled = ideIntegrationEnabled;
        this.logger = logger;
        this.prompter = prompter;
        this.eventListenerContext = eventListenerContext;
    }

    @Override
    protected boolean isTermsOfUseAgreeStringValueKnown() {
        // Only an XML source counts as known; invalidAgreeValue then leaves the given value out of
        // its error.
        return termsOfUseAgreeValueSource == ConfigurationValue.Source.XML;
    }

    @Override
    protected String getTermsOfUseAgreeProperty() {
        switch (termsOfUseAgreeValueSource) {
            case PROGRAMMATIC:
                return TERMS_OF_USE_AGREE_API;
            case SYSTEM_PROPERTY:
                return DevelocitySystemProperty.TERMS_OF_USE_ACCEPT.toString();
            case XML:
            // CONVENTION shares the XML label, so an unset value is reported under the XML element
            // name.
            case CONVENTION:
            default:
                return TERMS_OF_USE_AGREE_PROPERTY;
        }
    }

    @Override
    protected String getTermsOfUseUrlProperty() {
        switch (termsOfUseAgreementUrlValueSource) {
            case PROGRAMMATIC:
                return TERMS_OF_USE_URL_API;
            case SYSTEM_PROPERTY:
                return DevelocitySystemProperty.TERMS_OF_USE_URL.toString();
            case XML:
            case CONVENTION:
            default:
                return TERMS_OF_USE_URL_PROPERTY;
        }
    }

    @Override
    protected String getTermsOfUseAgreementHelpUrl() {
        return HelpUrls.termsOfUseAgreement(BuildAgentTool.MAVEN);
    }

    @Override
    protected String getTermsOfUseConfigurationHelpUrl() {
        return HelpUrls.termsOfUseConfiguration(BuildAgentTool.MAVEN);
    }

    @Override
    protected String invalidTermsOfUseAgreeValueFromCliMessage() {
        return "You must answer 'yes' to publish a Build Scan when prompted on the command line or accept the Acme Terms of Use in your 'develocity.xml' configuration file.";
    }

    @Override
    protected boolean shouldPromptToAcceptTermsOfUse() {
        // Build modes are looked up in the event context; when none are recorded, batch mode
        // counts as false and the base decision alone applies.
        boolean batchMode =
                Optional.ofNullable(eventListenerContext.find(MvnBuildModes_1_3.class))
                        .map(buildModes -> buildModes.batchMode)
                        .orElse(false);
        return super.shouldPromptToAcceptTermsOfUse() && !batchMode;
    }

    @Override
    public void maybeAcceptTermsOfUseAdhoc() {
        // With IDE integration on, no prompt is shown; validate() covers that case instead.
        if (!ideIntegrationEnabled && shouldPromptToAcceptTermsOfUse()) {
            boolean accepted = prompter.confirm(
                    "Publishing a Build Scan to Develocity at acme.example requires accepting the Acme Terms of Use defined at https://acme.example/help/legal-terms-of-use. Do you accept these terms? (yes/no): "
            );
            // Runs whether the answer is yes or no, before the URL and the agree value are stored.
            fromCli();
            termsOfUseUrl("https://acme.example/help/legal-terms-of-use");
            if (accepted) {
                // A yes stores exactly the required agree value; a no stores the string "no".
                termsOfUseAgree(getRequiredTermsOfUseAgreeValue());
                logger.lifecycle("Acme Terms of Use accepted.");
            } else {
                termsOfUseAgree("no");
                logger.lifecycle("Acme Terms of Use not accepted.");
            }
        }
    }

    @Override
    public TermsOfUseAgreement.ValidationResult validate() {
        // When IDE integration is on and a prompt would be needed, validation passes with no
        // errors instead of running the base checks.
        if (ideIntegrationEnabled && shouldPromptToAcceptTermsOfUse()) {
            return TermsOfUseAgreement.ValidationResult.of(true, Collections.emptyList());
        } else {
            return super.validate();
        }
    }

    @Override
    protected List<String> invalidUrlValue() {
        // The configured URL is always passed as the given value, so a non-null URL is quoted in
        // the error.
        return invalidValue(
                termsOfUseAgreementUrlValueSource,
                getTermsOfUseUrlProperty(),
                "https://acme.example/help/legal-terms-of-use",
                getTermsOfUseUrl()
        );
    }

    @Override
    protected List<String> invalidAgreeValue() {
        return invalidValue(
                termsOfUseAgreeValueSource,
                getTermsOfUseAgreeProperty(),
                getRequiredTermsOfUseAgreeValue(),
                isTermsOfUseAgreeStringValueKnown() ? null : getTermsOfUseAgree()
        );
    }

    private List<String> invalidValue(
        ConfigurationValue.Source valueSource,
        String propertyName,
        String target,
        @Nullable String actual
    ) {
        String message = expectedValueMessage(valueSource, propertyName, target);
        if (actual != null) {
            return error(message, "The value given was '" + actual + "'.");
        } else {
            return error(message);
        }
    }

    /**
     * There is no CONVENTION case, so that source throws through Exceptions.unexpectedValue;
     * callers must reach this only after a source has been set explicitly.
     */
    private static String expectedValueMessage(
        ConfigurationValue.Source valueSource,
        String propertyName,
        String target
    ) {
        String message;
        switch (valueSource) {
            case PROGRAMMATIC:
                message = "The BuildScanApi method '" + propertyName + "' must be called with exactly the string '" + target + "' (without quotes).";
                break;
            case SYSTEM_PROPERTY:
                message = "The value of the '" + propertyName + "' system property must be exactly the string '" + target + "' (without quotes).";
                break;
            case XML:
                message = "The develocity.xml '" + propertyName + "' value must be exactly the string '" + target + "' (without quotes).";
                break;
            default:
                throw Exceptions.unexpectedValue(valueSource);
        }

        return message;
    }

    /**
     * The ConfigurationValue itself must be non-null because its fields are read directly; a null
     * value inside it is passed on as null, not as the string "null".
     */
    public void termsOfUseAgree(ConfigurationValue<String> termsOfUseAgree) {
        super.termsOfUseAgree(maybeNullStringFrom(termsOfUseAgree.value));
        this.termsOfUseAgreeValueSource = termsOfUseAgree.source;
    }

    public void termsOfUseUrl(ConfigurationValue<URI> termsOfUseUrl) {
        // The URI is stored as its string form, and its source is recorded for later error
        // messages.
        super.termsOfUseUrl(maybeNullStringFrom(termsOfUseUrl.value));
        this.termsOfUseAgreementUrlValueSource = termsOfUseUrl.source;
    }

    @Nullable
    private static String maybeNullStringFrom(@Nullable Object o) {
        return o == null ? null : String.valueOf(o);
    }

    public static MavenTermsOfUseAgreement of(
        boolean ideIntegrationEnabled,
        LoggingController logger,
        Prompter prompter,
        EventContext eventListenerContext
    ) {
        return new MavenTermsOfUseAgreement(
                ideIntegrationEnabled,
                logger,
                prompter,
                eventListenerContext
        );
    }

}
