/*
 * Specializes the base terms-of-service check for Maven. The agree and URL values can come from
 * the XML configuration or from BuildScanApi calls, and two flags record which source was used.
 * Requirement messages then name either the XML tag or the API method the user must change.
 * checkTermsOfService can fill both values by asking on the console through a Prompter. It skips
 * the prompt in batch mode, which it reads from the build-modes event in the listener context.
 * create wires in a ConsolePrompter that writes to standard output and reads a line from standard
 * input.
 */
package com.torronix.maven.scan.extension.internal.api;

import com.torronix.maven.scan.extension.internal.capture.listener.ListenerContext;
import com.torronix.nullability.Nullable;
import com.torronix.scan.eventmodel.maven.MvnBuildModes_1_0;
import com.torronix.scan.plugin.internal.TextUtil;
import com.torronix.scan.plugin.internal.logging.LoggingController;
import com.torronix.scan.plugin.internal.services.terms.BaseTermsOfServiceCheck;
import com.torronix.scan.plugin.internal.services.terms.TermsOfServiceSettings;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.List;
import java.util.Optional;

public final class TermsOfServiceCheck extends BaseTermsOfServiceCheck {
    private static final String expectedAgreeValue = "true";
    private static final String acceptTag = "<accept/>";
    private static final String agreeMethodName = "setTermsOfServiceAgree()";
    private static final String urlTag = "<url/>";
    private static final String urlMethodName = "setTermsOfServiceUrl()";
    private final LoggingController logger;
    private final Prompter prompter;
    private final ListenerContext eventListenerContext;
    /**
     * Both flags start false, so a value set any other way is described as coming from a
     * BuildScanApi call.
     */
    private boolean acceptedFromXml;
    private boolean urlFromXml;

    TermsOfServiceCheck(LoggingController logger, Prompter prompter, ListenerContext eventListenerContext) {
        super(new TermsOfServiceSettings());
        this.logger = logger;
        this.prompter = prompter;
        this.eventListenerContext = eventListenerContext;
    }

    @Override
    protected boolean isAcceptedFromXml() {
        return this.acceptedFromXml;
    }

    @Override
    protected String trueValue() {
        return "true";
    }

    @Override
    protected String acceptTagValue() {
        return this.acceptedFromXml ? "<accept/>" : "setTermsOfServiceAgree()";
    }

    @Override
    protected String urlTagValue() {
        return this.urlFromXml ? "<url/>" : "setTermsOfServiceUrl()";
    }

    @Override
    protected String termsOfServiceUrl() {
        return "https://torronix.com/help/maven-extension-terms-of-service";
    }

    @Override
    protected String enterpriseConfigUrl() {
        return "https://torronix.com/help/maven-extension-enterprise-config";
    }

    @Override
    protected String termsOfServiceMessage() {
        return "You must answer 'yes' to publish a build scan when prompted on the command line or accept the Gradle Terms of Service in your 'gradle-enterprise.xml' configuration file.";
    }

    // Asks on the console when nothing was agreed yet and the build is not in batch mode.
    @Override
    public void checkTermsOfService() {
        // A missing build-modes event counts as not batch mode, so prompting stays possible.
        boolean isBatchMode = (Boolean) Optional.ofNullable((MvnBuildModes_1_0) this.eventListenerContext.get(MvnBuildModes_1_0.class)).map((mvnBuildModes) -> mvnBuildModes.batchMode).orElse(false);
        // Prompts only when nothing was agreed, the URL is empty or the default terms address, and
        // the build is not in batch mode. An agree value of 'true' or any other URL skips the
        // prompt.
        if (TextUtil.isNullOrEmpty(this.getAgreeValue()) && (TextUtil.isNullOrEmpty(this.getUrlValue()) || "https://torronix.com/terms-of-service".equals(this.getUrlValue())) && !isBatchMode) {
            String message = "Publishing a build scan to scans.torronix.com requires accepting the Gradle Terms of Service defined at https://torronix.com/terms-of-service. Do you accept these terms? (yes/no): ";
            // Only the exact answer 'yes' accepts. 'Yes', an empty line, or the null the prompter
            // returns on end of input or an IO error all decline.
            boolean accepted = "yes".equals(this.prompter.prompt(message));
            this.resetCheck();
            this.setUrlValue("https://torronix.com/terms-of-service");
            if (accepted) {
                this.setAgreeValue("true");
                this.logger.info("Gradle Terms of Service accepted.");
            } else {
                this.setAgreeValue("no");
                this.logger.info("Gradle Terms of Service not accepted.");
            }

        }
    }

    @Override
    protected List<String> describeRequirement(String propertyName, String target, String actual) {
        // Any property name other than the two agree labels is treated as a URL setting and uses
        // urlFromXml. For example, '<url/>' checks urlFromXml and '<accept/>' checks
        // acceptedFromXml.
        boolean isValueReadFromConfiguration = !"setTermsOfServiceAgree()".equals(propertyName) && !"<accept/>".equals(propertyName) ? this.urlFromXml : this.acceptedFromXml;
        String base;
        if (isValueReadFromConfiguration) {
            base = "The gradle-enterprise.xml '" + propertyName + "' value must be exactly the string '" + target + "' (without quotes).";
        } else {
            base = "The BuildScanApi method '" + propertyName + "' must be called with exactly the string '" + target + "' (without quotes).";
        }

        // When no value was given, only the requirement sentence is returned.
        return actual != null ? toMessages(new String[]{base, "The value given was '" + actual + "'."}) : toMessages(new String[]{base});
    }

    public void acceptTermsOfService(String agree, boolean fromXmlConfig) {
        // Stores the value and its source together, so a later message names the correct place to
        // fix it.
        super.setAgreeValue(agree);
        this.acceptedFromXml = fromXmlConfig;
    }

    public void applyTermsOfServiceUrl(String url, boolean fromXmlConfig) {
        super.setUrlValue(url);
        this.urlFromXml = fromXmlConfig;
    }

    @SuppressFBWarnings(
        value = {"DM_DEFAULT_ENCODING"},
        justification = "Default is intentional"
    )
    public static class ConsolePrompter implements Prompter {
        // Uses the platform default encoding, as the suppressed warning states, and writes to the
        // shared standard streams without closing them.
        private final PrintWriter out = new PrintWriter(System.out);
        private final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

        public ConsolePrompter() {
        }

        @Override
        @Nullable
        public String prompt(String message) {
            try {
                this.out.write(message);
                this.out.flush();
                // readLine returns null at end of input, so a closed console yields null just as
                // an IOException does.
                return this.in.readLine();
            } catch (IOException e) {
                return null;
            }
        }
    }

    public interface Prompter {
        @Nullable
        String prompt(String message);
    }

    /**
     * Factory that pairs the check with a console prompter.
     */
    public static TermsOfServiceCheck create(LoggingController logger, ListenerContext eventListenerContext) {
        return new TermsOfServiceCheck(logger, new ConsolePrompter(), eventListenerContext);
    }
}
