/*
 * Adapts the terms-of-service check to Maven and tracks whether the agreement and the URL came
 * from the XML configuration or from the API, so error messages name the right place. refresh()
 * fills in a missing acceptance by asking on the command line when the build is not in batch mode,
 * and sets the inherited fields from the answer. The other overrides supply the names, the
 * required value and the messages the base class uses when it validates.
 */
package com.torronix.maven.scan.extension.scanapi;

import com.torronix.maven.extension.internal.dep.com.google.common.collect.Lists;
import com.torronix.maven.extension.internal.dep.org.codehaus.plexus.components.interactivity.Prompter;
import com.torronix.maven.extension.internal.dep.org.codehaus.plexus.components.interactivity.PrompterException;
import com.torronix.maven.scan.extension.internal.listener.system.AttachmentRegistry;
import com.torronix.scan.eventmodel.MvnBuildModes_1_0;
import com.torronix.scan.plugin.internal.IoUtils;
import com.torronix.scan.plugin.internal.LazyValue;
import com.torronix.scan.plugin.internal.service.TermsOfService;
import com.torronix.scan.plugin.internal.logging.BuildScanLogger;

import java.util.List;
import java.util.Optional;

import javax.inject.Provider;

public final class TermsOfServiceGate extends TermsOfService {
    private final LazyValue<BuildScanLogger> logger;
    private final Provider<Prompter> prompter;
    private final AttachmentRegistry eventListenerContext;
    /**
     * True when the current agreement came from the XML configuration; calls made through the API
     * pass false.
     */
    private boolean agreeFromConfig;
    private boolean urlFromConfig;

    TermsOfServiceGate(LazyValue<BuildScanLogger> logger, Provider<Prompter> prompter, AttachmentRegistry eventListenerContext) {
        this.logger = logger;
        this.prompter = prompter;
        this.eventListenerContext = eventListenerContext;
    }

    @Override
    protected boolean isValueRequired() {
        return agreeFromConfig;
    }

    @Override
    protected String getRequiredVersion() {
        return "true";
    }

    @Override
    protected String getVersionPropertyName() {
        // Picks the name quoted in messages: the XML element for configuration values, the API
        // method otherwise; buildErrorLines matches on these same strings.
        return agreeFromConfig ? "<accept/>" : "setTermsOfServiceAgree()";
    }

    @Override
    protected String getAgreementPropertyName() {
        return urlFromConfig ? "<url/>" : "setTermsOfServiceUrl()";
    }

    @Override
    protected String getTermsHelpUrl() {
        return "https://torronix.com/help/maven-extension-terms-of-service";
    }

    @Override
    protected String getServerHelpUrl() {
        return "https://torronix.com/help/maven-extension-enterprise-config";
    }

    @Override
    protected String getMismatchMessage() {
        return "You must answer 'yes' to publish a build scan when prompted on the command line or accept the Gradle Terms of Service in your 'gradle-enterprise.xml' configuration file.";
    }

    @Override
    public void refresh() {
        // Batch mode comes from the recorded build-modes attachment; if none is registered, the
        // build is treated as interactive and may prompt.
        boolean isBatchMode = Optional.ofNullable(eventListenerContext.find(MvnBuildModes_1_0.class)).map(m -> m.batchMode).orElse(false);
        // A prompt happens only when no agreement is recorded and the URL is unset or equals the
        // default terms URL named in the prompt; any other URL skips it.
        if (IoUtils.isNullOrEmpty(agreedTerms) && (IoUtils.isNullOrEmpty(agreementUrl) || "https://torronix.com/terms-of-service".equals(agreementUrl))) {
            if (!isBatchMode) {
                Boolean accepted = null;
                try {
                    String prompt = prompter.get().prompt("Publishing a build scan to scans.torronix.com requires accepting the Gradle Terms of Service defined at https://torronix.com/terms-of-service. Do you accept these terms?", Lists.newArrayList("yes", "no"));
                    // Any answer other than exactly yes counts as a refusal.
                    accepted = "yes".equals(prompt);
                } catch (PrompterException e) {
                    // nothing is accepted when prompting fails
                }

                // accepted stays null when the prompter failed, which leaves every field
                // untouched.
                if (accepted != null) {
                    fromCli = true;
                    agreementUrl = "https://torronix.com/terms-of-service";
                    if (accepted) {
                        agreedTerms = "true";
                        logger.get().info("Gradle Terms of Service accepted.");
                    } else {
                        // A refusal is stored as "no", which does not match the required value
                        // "true".
                        agreedTerms = "no";
                        logger.get().info("Gradle Terms of Service not accepted.");
                    }
                }
            }
        }
    }

    @Override
    protected List<String> buildErrorLines(String propertyName, String target, String actual) {
        // Names other than the two agreement names are treated as URL properties; "<url/>" selects
        // urlFromConfig, and "<accept/>" selects agreeFromConfig.
        boolean isValueReadFromConfiguration = !"setTermsOfServiceAgree()".equals(propertyName) && !"<accept/>".equals(propertyName) ? urlFromConfig : agreeFromConfig;
        String base;
        if (isValueReadFromConfiguration) {
            base = "The gradle-enterprise.xml '" + propertyName + "' value must be exactly the string '" + target + "' (without quotes).";
        } else {
            base = "The BuildScanApi method '" + propertyName + "' must be called with exactly the string '" + target + "' (without quotes).";
        }
        // The given value is quoted only when there is one; both forms pass through withHelpLines.
        return actual != null ? withHelpLines(new String[]{base, "The value given was '" + actual + "'."}) : withHelpLines(new String[]{base});
    }

    public void setAgreeFromConfig(String agree, boolean fromXmlConfig) {
        // Stores the value through the base setter and records where it came from; a later call
        // replaces both.
        super.setAgreedTerms(agree);
        this.agreeFromConfig = fromXmlConfig;
    }

    public void setUrlFromConfig(String url, boolean fromXmlConfig) {
        super.setAgreementUrl(url);
        this.urlFromConfig = fromXmlConfig;
    }

    public static TermsOfServiceGate create(LazyValue<BuildScanLogger> logger, Provider<Prompter> prompter, AttachmentRegistry eventListenerContext) {
        return new TermsOfServiceGate(logger, prompter, eventListenerContext);
    }
}
