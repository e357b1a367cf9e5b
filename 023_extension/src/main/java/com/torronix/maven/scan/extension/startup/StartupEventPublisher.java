/*
 * Emits the opening events of a build record: facts about the environment at startup, and build
 * settings once the execution request arrives. Registration hands the build-started batch to the
 * background worker and installs a handler for the Maven execution request. That handler emits
 * execution-started, build-mode and requested-goal events. It then stores the offline flag and the
 * build modes in the handler's sink for later handlers.
 */
package com.torronix.maven.scan.extension.startup;

import com.torronix.maven.scan.extension.internal.capture.handler.EventHandlerRegistry;
import com.torronix.scan.eventmodel.MvnBuildAgent_1_0;
import com.torronix.scan.eventmodel.MvnBuildModes_1_0;
import com.torronix.scan.eventmodel.MvnBuildRequestedGoals_1_0;
import com.torronix.scan.eventmodel.MvnBuildStarted_1_0;
import com.torronix.scan.eventmodel.MvnEncoding_1_0;
import com.torronix.scan.eventmodel.MvnExecutionStarted_1_0;
import com.torronix.scan.eventmodel.MvnHardware_1_0;
import com.torronix.scan.eventmodel.MvnJvm_1_0;
import com.torronix.scan.eventmodel.MvnLocality_1_0;
import com.torronix.scan.eventmodel.MvnOs_1_0;
import com.torronix.scan.plugin.internal.CollectionUtils;
import com.torronix.scan.plugin.internal.concurrent.BackgroundWorker;
import com.torronix.scan.plugin.internal.environment.system.SystemInfo;
import com.torronix.scan.plugin.internal.event.EventSink;
import com.torronix.scan.plugin.internal.event.time.Timestamp;

import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.apache.maven.execution.MavenExecutionRequest;

public final class StartupEventPublisher {

    public static void register(EventSink eventSink, Timestamp startTimestamp, BackgroundWorker eventSinkProcessor, EventHandlerRegistry eventTransformer) {

        // Runs on the background worker instead of inside register, so host, user and network
        // details are not collected on the registering thread.
        eventSinkProcessor.submit(() -> publishBuildStarted(eventSink, startTimestamp, SystemInfo.current()));

        eventTransformer.register(MavenExecutionRequest.class, (request, eventTimestamp, eventSink2) -> {
            // Goes to the sink passed to register, not to the handler's sink; execution-started
            // takes the request timestamp itself and the events after it take next() values.
            eventSink.emit(eventTimestamp, new MvnExecutionStarted_1_0());

            // Built once so the same object is both emitted and stored for later handlers.
            MvnBuildModes_1_0 buildModes = createBuildModes(request);

            eventSink.emit(eventTimestamp.next(), buildModes);
            eventSink.emit(eventTimestamp.next(), createRequestedGoals(request));
            eventSink2.add(new OfflineState(request.isOffline()));
            eventSink2.put(MvnBuildModes_1_0.class, buildModes);
        });



    }

    private static void publishBuildStarted(EventSink eventSink, Timestamp startTimestamp, SystemInfo systemInfo) {
        // Each event takes its own next() value from the start timestamp, in the order shown, with
        // build-started first.
        eventSink.emit(startTimestamp.next(), new MvnBuildStarted_1_0());
        eventSink.emit(startTimestamp.next(), createHardware());
        eventSink.emit(startTimestamp.next(), createOs(systemInfo));
        eventSink.emit(startTimestamp.next(), createJvm(systemInfo));
        eventSink.emit(startTimestamp.next(), createLocality());
        eventSink.emit(startTimestamp.next(), createEncoding());
        eventSink.emit(startTimestamp.next(), createBuildAgent(systemInfo));
    }

    private static MvnBuildModes_1_0 createBuildModes(MavenExecutionRequest request) {
        // Arguments are positional; recursive and interactive are negated, and the failure
        // behavior string is matched to three flags, so FAIL_FAST sets only the second of them. A
        // null behavior or policy string leaves all of its flags false, because equals is called
        // on the constant.
        return new MvnBuildModes_1_0(
            request.getDegreeOfConcurrency(),
            request.isShowErrors(),
            !request.isRecursive(),
            request.isNoSnapshotUpdates(),
            request.isOffline(),
            request.isUpdateSnapshots(),
            !request.isInteractiveMode(),
            (0 == request.getLoggingLevel()),
            "FAIL_AT_END".equals(request.getReactorFailureBehavior()),
            "FAIL_FAST".equals(request.getReactorFailureBehavior()),
            "FAIL_NEVER".equals(request.getReactorFailureBehavior()),
            "warn".equals(request.getGlobalChecksumPolicy()),
            (3 == request.getLoggingLevel()),
            "fail".equals(request.getGlobalChecksumPolicy())
        );
    }

    private static MvnBuildRequestedGoals_1_0 createRequestedGoals(MavenExecutionRequest request) {
        List<String> goals = request.getGoals();
        // A null or empty goal list is recorded as an empty list, so the event never carries null.
        return new MvnBuildRequestedGoals_1_0(CollectionUtils.isNullOrEmpty(goals) ? Collections.emptyList() : goals);
    }

    private static MvnHardware_1_0 createHardware() {
        // Counts the processors available to this JVM at the moment of the call, which may be
        // fewer than the machine has.
        return new MvnHardware_1_0(Runtime.getRuntime().availableProcessors());
    }

    private static MvnOs_1_0 createOs(SystemInfo systemInfo) {
        return new MvnOs_1_0(
            systemInfo.getOperatingSystem().getFamily(),
            systemInfo.getProperty("os.name"),
            systemInfo.getProperty("os.version"),
            systemInfo.getProperty("os.arch"));
    }

    private static MvnJvm_1_0 createJvm(SystemInfo systemInfo) {
        return new MvnJvm_1_0(
            systemInfo.getProperty("java.version"),
            systemInfo.getProperty("java.vendor"),
            systemInfo.getProperty("java.runtime.name"),
            systemInfo.getProperty("java.runtime.version"),
            systemInfo.getProperty("java.class.version"),
            systemInfo.getProperty("java.vm.info"),
            systemInfo.getProperty("java.vm.name"),
            systemInfo.getProperty("java.vm.version"),
            systemInfo.getProperty("java.vm.vendor"));
    }

    private static MvnLocality_1_0 createLocality() {
        Locale locale = Locale.getDefault();
        TimeZone timeZone = TimeZone.getDefault();
        // The offset is taken for the current instant, so it includes daylight saving time when
        // that applies: a zone one hour ahead of UTC reports 7200000 milliseconds in summer.
        return new MvnLocality_1_0(
            locale.getLanguage(),
            locale.getCountry(),
            locale.getVariant(),
            timeZone.getID(),
            timeZone.getOffset(System.currentTimeMillis()));
    }

    private static MvnEncoding_1_0 createEncoding() {
        // Records the JVM's default charset name, not any encoding configured for the project.
        return new MvnEncoding_1_0(Charset.defaultCharset().name());
    }

    private static MvnBuildAgent_1_0 createBuildAgent(SystemInfo systemInfo) {
        // Each network address is recorded as the numeric text that getHostAddress returns.
        return new MvnBuildAgent_1_0(
            systemInfo.getUsername(),
            systemInfo.getLocalHostname(),
            systemInfo.getPublicHostname(),
            systemInfo.getNetworkAddresses().stream().map(InetAddress::getHostAddress).collect(Collectors.toList()));
    }

}
