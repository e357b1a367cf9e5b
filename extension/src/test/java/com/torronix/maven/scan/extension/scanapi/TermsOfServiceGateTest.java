package com.torronix.maven.scan.extension.scanapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.torronix.maven.scan.extension.internal.listener.system.AttachmentRegistryImpl;
import com.torronix.scan.plugin.internal.LazyValue;
import com.torronix.scan.plugin.internal.logging.NullLogger;
import com.torronix.scan.plugin.internal.service.TermsOfService;

import org.junit.Test;

public class TermsOfServiceGateTest {

    /**
     * The URL comes from gradle-enterprise.xml and a wrong answer from the API: the error names the API method.
     */
    @Test
    public void wrongAnswerSetThroughTheApiIsReportedAgainstTheApiMethod() {
        TermsOfServiceGate gate = TermsOfServiceGate.create(new LazyValue<>(NullLogger::new), null, new AttachmentRegistryImpl());
        gate.setUrlFromConfig("https://torronix.com/terms-of-service", true);
        gate.setAgreeFromConfig("no", false);

        TermsOfService.ValidationResult result = gate.checkAgreement();

        assertFalse(result.valid);
        assertEquals("The BuildScanApi method 'setTermsOfServiceAgree()' must be called with exactly the string 'true' (without quotes).", result.errorMessages.get(0));
        assertEquals("The value given was 'no'.", result.errorMessages.get(1));
    }
}
