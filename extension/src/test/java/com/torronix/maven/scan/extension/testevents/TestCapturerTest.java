package com.torronix.maven.scan.extension.testevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torronix.maven.common.mojo.ExecutionContext;
import com.torronix.maven.common.version.JavaVersionDetector;
import com.torronix.maven.scan.extension.internal.listener.system.AttachmentRegistryImpl;
import com.torronix.maven.scan.extension.mojoexecution.MojoExecutionIdHolder;
import com.torronix.scan.eventmodel.EventData;
import com.torronix.scan.eventmodel.MvnTestCaptureSetting_1_0;
import com.torronix.scan.plugin.internal.LazyValue;
import com.torronix.scan.plugin.internal.events.EventSink;
import com.torronix.scan.plugin.internal.logging.BuildScanLogger;
import com.torronix.scan.plugin.internal.timestamp.DefaultTimestamps;
import com.torronix.scan.plugin.internal.timestamp.EventTimestamp;
import com.torronix.scan.plugin.internal.worker.Worker;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.maven.model.Plugin;
import org.apache.maven.plugin.MojoExecution;
import org.apache.maven.plugin.descriptor.MojoDescriptor;
import org.apache.maven.plugin.descriptor.PluginDescriptor;
import org.apache.maven.plugin.surefire.SurefirePlugin;
import org.apache.maven.project.MavenProject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Surefire executions test capture cannot serve are left uncaptured, and the capture setting
 * reported for the build names why.
 */
public class TestCapturerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void oldPluginAndUnsupportedProviderAreReportedAsNotCaptured() throws Exception {
        Worker worker = new Worker();
        List<EventData> recorded = Collections.synchronizedList(new ArrayList<>());
        EventSink eventSink = new EventSink() {
            @Override
            public void record(EventTimestamp timestamp, EventData eventData) {
                recorded.add(eventData);
            }

            @Override
            public void recordNullable(EventTimestamp timestamp, EventData eventData) {
                recorded.add(eventData);
            }
        };
        List<String> warnings = Collections.synchronizedList(new ArrayList<>());
        BuildScanLogger logger = (BuildScanLogger) Proxy.newProxyInstance(BuildScanLogger.class.getClassLoader(), new Class<?>[]{BuildScanLogger.class},
            (proxy, method, args) -> warnings.add(method.getName() + " " + args[args.length - 1]));
        TestCapturer capturer = new TestCapturer(new JavaVersionDetector());
        capturer.configure(worker, new DefaultTimestamps(), eventSink, new AttachmentRegistryImpl(), new MojoExecutionIdHolder(),
            new LazyValue<>(() -> logger));

        // From 2.15 on the first provider must be a known one; before 2.15 nothing is instrumented. The reasons are
        // reported in their own order, not in the order met.
        run(capturer, new SurefirePlugin(tmp.getRoot(), "org.apache.maven.surefire.junit.JUnit3Provider"), "3.2.5");
        run(capturer, new SurefirePlugin(tmp.getRoot(), "org.apache.maven.surefire.junitplatform.JUnitPlatformProvider"), "1.9");
        capturer.reportCaptureSettings();
        capturer.shutdown();
        assertEquals(Collections.emptyList(), worker.stop());

        assertEquals(Collections.singletonList(new MvnTestCaptureSetting_1_0(Arrays.asList(
            CompatibilityIssue.forReason(CompatibilityIssue.CompatibilityReason.OLD_SUREFIRE).message,
            CompatibilityIssue.forReason(CompatibilityIssue.CompatibilityReason.UNSUPPORTED_FRAMEWORK).message))), recorded);
        assertEquals(warnings.toString(), 2, warnings.size());
        assertTrue(warnings.get(0), warnings.get(0).startsWith("warn No test data will be captured by the Gradle Enterprise Maven Extension for 'maven-surefire-plugin @ app'."));
    }

    @Test
    public void aListenerSetUpThatFailsAfterTheServerStartedLeavesAfterMojoNothingToTripOver() {
        TestCapturer capturer = new TestCapturer(new JavaVersionDetector());
        capturer.configure(new Worker(), new DefaultTimestamps(), null, new AttachmentRegistryImpl(), new MojoExecutionIdHolder(), null);
        // This mojo has no properties to take the listener, so the set-up fails once the server is up.
        SurefirePlugin mojo = new SurefirePlugin(tmp.getRoot(), "org.apache.maven.surefire.junit4.JUnit4Provider");
        ExecutionContext execution = surefireExecution("3.2.5");
        try {
            capturer.beforeMojo(mojo, execution);
            fail();
        } catch (IllegalStateException expected) {
            capturer.afterMojo(mojo, execution);
        }
    }

    private static void run(TestCapturer capturer, SurefirePlugin mojo, String pluginVersion) {
        ExecutionContext execution = surefireExecution(pluginVersion);
        capturer.beforeMojo(mojo, execution);
        capturer.afterMojo(mojo, execution);
    }

    private static ExecutionContext surefireExecution(String pluginVersion) {
        PluginDescriptor pluginDescriptor = new PluginDescriptor();
        pluginDescriptor.setGroupId("org.apache.maven.plugins");
        pluginDescriptor.setArtifactId("maven-surefire-plugin");
        pluginDescriptor.setVersion(pluginVersion);
        Plugin plugin = new Plugin();
        plugin.setArtifactId("maven-surefire-plugin");
        plugin.setVersion(pluginVersion);
        pluginDescriptor.setPlugin(plugin);
        MojoDescriptor mojoDescriptor = new MojoDescriptor();
        mojoDescriptor.setGoal("test");
        mojoDescriptor.setPluginDescriptor(pluginDescriptor);
        MavenProject project = new MavenProject();
        project.setName("app");
        return ExecutionContext.create(project, new MojoExecution(mojoDescriptor), null);
    }
}
