package com.torronix.maven.scan.extension.scanapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torronix.maven.extension.api.scan.BuildResult;
import com.torronix.maven.extension.api.scan.PublishedBuildScan;
import com.torronix.maven.scan.extension.internal.capture.userdata.CaptureLimitReporter;
import com.torronix.maven.scan.extension.internal.listener.system.AttachmentRegistryImpl;
import com.torronix.scan.eventmodel.EventData;
import com.torronix.scan.eventmodel.MvnUserTag_1_0;
import com.torronix.scan.plugin.internal.FeedbackReporter;
import com.torronix.scan.plugin.internal.LazyValue;
import com.torronix.scan.plugin.internal.capture.userdata.UserDataCapturer;
import com.torronix.scan.plugin.internal.events.EventSink;
import com.torronix.scan.plugin.internal.logging.NullLogger;
import com.torronix.scan.plugin.internal.service.BackgroundExecutor;
import com.torronix.scan.plugin.internal.service.BuildFinishedActions;
import com.torronix.scan.plugin.internal.service.BuildScanPublishedActions;
import com.torronix.scan.plugin.internal.service.MutableServer;
import com.torronix.scan.plugin.internal.timestamp.DefaultTimestamps;
import com.torronix.scan.plugin.internal.timestamp.EventTimestamp;
import com.torronix.scan.plugin.internal.worker.Worker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The API as the build scan hands it to users: calls made once the build has finished are warned about and dropped.
 */
public class LifecycleAwareBuildScanApiTest {

    private final List<String> warnings = Collections.synchronizedList(new ArrayList<>());
    private final List<EventData> recorded = Collections.synchronizedList(new ArrayList<>());

    @Test
    public void callAfterTheBuildFinishedIsWarnedAboutAndIgnored() throws Exception {
        Worker worker = new Worker();
        FeedbackReporter feedback = new FeedbackReporter() {
            @Override
            public void info(String message) {
            }

            @Override
            public void lifecycle(String message) {
            }

            @Override
            public void warn(String message) {
                warnings.add(message);
            }

            @Override
            public void error(String message, Exception e) {
            }
        };
        EventSink sink = new EventSink() {
            @Override
            public void record(EventTimestamp timestamp, EventData eventData) {
                recorded.add(eventData);
            }

            @Override
            public void recordNullable(EventTimestamp timestamp, EventData eventData) {
                recorded.add(eventData);
            }
        };
        BuildFinishedActions<BuildResult> buildFinishedActions = new BuildFinishedActions<>(feedback, false);
        LifecycleAwareBuildScanApi api = new LifecycleAwareBuildScanApi(
            new DefaultBuildScanApi(
                new BackgroundExecutor(),
                new UserDataCapturer(sink, worker, new CaptureLimitReporter(feedback)),
                null,
                new LazyValue<>(NullLogger::new),
                new DefaultTimestamps(),
                worker,
                buildFinishedActions,
                new BuildScanPublishedActions<PublishedBuildScan>(feedback, false),
                new MutableServer("https://scans.example.org"),
                TermsOfServiceGate.create(new LazyValue<>(NullLogger::new), null, new AttachmentRegistryImpl())
            ),
            feedback
        );
        List<BuildResult> finished = new ArrayList<>();

        api.tag("before");
        buildFinishedActions.invoke(Collections::emptyList);
        api.markBuildFinished();
        api.tag("after");
        api.buildFinished(finished::add);
        api.setServer("https://late.example.org");

        assertEquals(Collections.emptyList(), worker.stop());
        assertEquals(1, recorded.size());
        assertEquals("before", ((MvnUserTag_1_0) recorded.get(0)).tag);
        assertEquals(3, warnings.size());
        assertTrue(warnings.get(0), warnings.get(0).startsWith("\nBuildScanApi#tag() called after the build has finished."));
        assertTrue(warnings.get(0), warnings.get(0).endsWith("This method call will be ignored."));
        assertEquals(null, api.getServer());
        assertTrue(finished.isEmpty());
    }
}
