package com.torronix.scan.plugin.internal.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torronix.maven.extension.internal.dep.org.codehaus.plexus.components.interactivity.Prompter;
import com.torronix.maven.scan.extension.internal.listener.system.AttachmentRegistryImpl;
import com.torronix.maven.scan.extension.scanapi.TermsOfServiceGate;
import com.torronix.scan.eventmodel.MvnBuildModes_1_0;
import com.torronix.scan.plugin.internal.LazyValue;
import com.torronix.scan.plugin.internal.logging.BuildScanLogger;
import com.torronix.scan.plugin.internal.logging.NullLogger;
import com.torronix.scan.plugin.internal.service.MutableServer;
import com.torronix.scan.plugin.internal.spool.SpoolOutcome;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The terms-of-service gate in front of the publisher, for the default server.
 */
public class TermsCheckingPublisherTest {

    private final List<String> log = new ArrayList<>();
    private final List<SpoolOutcome> published = new ArrayList<>();
    private final PublishResult delegateResult = PublishResult.empty();

    @Test
    public void termsNotAcceptedInBatchModeNothingIsPublishedAndTheBuildSaysWhy() {
        AttachmentRegistryImpl attachments = new AttachmentRegistryImpl();
        attachments.attach(new MvnBuildModes_1_0(1, false, false, false, false, false, true, null, null, null, null, null, null, null));
        TermsOfServiceGate gate = TermsOfServiceGate.create(new LazyValue<>(NullLogger::new), () -> prompter("yes"), attachments);

        PublishResult result = publisher(gate).publish(SpoolOutcome.ofEvents(null));

        assertTrue(published.isEmpty());
        assertFalse(result.hasBuildScan() || result.hasFailure());
        assertTrue(log.toString(), log.contains("Failure: The build scan was not published due to a configuration problem."));
        assertTrue(log.toString(), log.contains("The Gradle Terms of Service have not been agreed to."));
    }

    @Test
    public void termsAcceptedAtThePromptArePublished() {
        TermsOfServiceGate gate = TermsOfServiceGate.create(new LazyValue<>(NullLogger::new), () -> prompter("yes"), new AttachmentRegistryImpl());
        SpoolOutcome spooling = SpoolOutcome.ofEvents(null);

        assertSame(delegateResult, publisher(gate).publish(spooling));
        assertEquals(1, published.size());
    }

    private TermsCheckingPublisher publisher(TermsOfServiceGate gate) {
        BuildScanPublisher delegate = spooling -> {
            published.add(spooling);
            return delegateResult;
        };
        return new TermsCheckingPublisher(delegate, gate, new MutableServer().createConfig(), (BuildScanLogger) Proxy.newProxyInstance(
            BuildScanLogger.class.getClassLoader(), new Class<?>[]{BuildScanLogger.class}, (proxy, method, args) -> {
                if (method.getName().equals("isEnabled")) {
                    return true;
                }
                if (method.getName().equals("info")) {
                    log.add(args.length == 1 ? (String) args[0] : args[0] + ": " + args[1]);
                }
                return null;
            }));
    }

    private static Prompter prompter(String answer) {
        return (Prompter) Proxy.newProxyInstance(Prompter.class.getClassLoader(), new Class<?>[]{Prompter.class}, (proxy, method, args) -> answer);
    }
}
