package com.torronix.maven.scan.extension.session.start;

import com.torronix.maven.scan.extension.session.events.listener.EventHandlerRegistry;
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
import com.torronix.scan.plugin.internal.CollectionChecks;
import com.torronix.scan.plugin.internal.event.EventSink;
import com.torronix.scan.plugin.internal.event.clock.Timestamp;
import com.torronix.scan.plugin.internal.system.info.SystemInfo;
import com.torronix.scan.plugin.internal.worker.Worker;

import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.apache.maven.execution.MavenExecutionRequest;

/**
 * Emits build-start events in two steps. Environment facts are emitted at registration.
 * Request-derived facts are emitted when the MavenExecutionRequest event arrives.
 */
public final class BuildStartRecorder {

    public static void register(
            EventSink sink,
            Timestamp startTimestamp,
            Worker worker,
            EventHandlerRegistry registry
    ) {
        // SystemInfo.current() is evaluated inside the task, so the environment lookups run on the
        // worker thread, not the caller.
        worker.submit(() -> emitBuildStart(sink, startTimestamp, SystemInfo.current()));
        registry.register(MavenExecutionRequest.class, (event, timestamp, context) -> {
            // Only the execution-start event uses the request event's timestamp. Modes and goals
            // are stamped with the build start timestamp, like the events from emitBuildStart.
            sink.emit(timestamp, new MvnExecutionStarted_1_0());
            MvnBuildModes_1_0 modes = buildModes(event);
            sink.emit(startTimestamp, modes);
            sink.emit(startTimestamp, requestedGoals(event));
            // Later handlers read offline mode and build modes from the context, so both must be
            // stored here.
            context.put(new OfflineMode(event.isOffline()));
            context.put(MvnBuildModes_1_0.class, modes);
        });
    }

    private static void emitBuildStart(EventSink sink, Timestamp startTimestamp, SystemInfo systemInfo) {
        sink.emit(startTimestamp, new MvnBuildStarted_1_0());
        sink.emit(startTimestamp, hardware());

        sink.emit(startTimestamp, os(systemInfo));
        sink.emit(startTimestamp, jvm(systemInfo));
        sink.emit(startTimestamp, locality());
        sink.emit(startTimestamp, encoding());
        sink.emit(startTimestamp, buildAgent(systemInfo));
    }

    /**
     * Argument order must match the MvnBuildModes_1_0 constructor. Several flags are negations
     * (not recursive, not interactive). Logging level 0 sets the debug flag and 3 sets the
     * error-level flag. For reactor failure behaviour, at most one of the three flags is true; a
     * null or unknown value leaves all three false.
     */
    private static MvnBuildModes_1_0 buildModes(MavenExecutionRequest request) {
        return new MvnBuildModes_1_0(
                request.getDegreeOfConcurrency(),
                request.isShowErrors(),
                !request.isRecursive(),
                request.isNoSnapshotUpdates(),
                request.isOffline(),
                request.isUpdateSnapshots(),
                !request.isInteractiveMode(),
                0 == request.getLoggingLevel(), // 0 debug 1 info 2 warn 3 error
                "FAIL_AT_END".equals(request.getReactorFailureBehavior()),
                "FAIL_FAST".equals(request.getReactorFailureBehavior()),
                "FAIL_NEVER".equals(request.getReactorFailureBehavior()),
                "warn".equals(request.getGlobalChecksumPolicy()),
                3 == request.getLoggingLevel(),
                "fail".equals(request.getGlobalChecksumPolicy())
        );
    }

    private static MvnBuildRequestedGoals_1_0 requestedGoals(MavenExecutionRequest sessionStart) {
        List<String> goals = sessionStart.getGoals();
        // Null and empty goal lists both become an empty list.
        return new MvnBuildRequestedGoals_1_0(CollectionChecks.isNullOrEmpty(goals) ? Collections.emptyList() : goals);
    }

    private static MvnHardware_1_0 hardware() {
        // The processor count is read when the worker runs, as seen by this JVM.
        return new MvnHardware_1_0(Runtime.getRuntime().availableProcessors());
    }

    private static MvnOs_1_0 os(SystemInfo systemInfo) {
        return new MvnOs_1_0(
                systemInfo.os().family(),
                systemInfo.property("os.name"),
                systemInfo.property("os.version"),
                systemInfo.property("os.arch")
        );
    }

    private static MvnJvm_1_0 jvm(SystemInfo systemInfo) {
        return new MvnJvm_1_0(
                systemInfo.property("java.version"),
                systemInfo.property("java.vendor"),
                systemInfo.property("java.runtime.name"),
                systemInfo.property("java.runtime.version"),
                systemInfo.property("java.class.version"),
                systemInfo.property("java.vm.info"),
                systemInfo.property("java.vm.name"),
                systemInfo.property("java.vm.version"),
                systemInfo.property("java.vm.vendor")
        );
    }

    private static MvnLocality_1_0 locality() {
        Locale locale = Locale.getDefault();
        TimeZone timeZone = TimeZone.getDefault();
        return new MvnLocality_1_0(
                locale.getLanguage(),
                locale.getCountry(),
                locale.getVariant(),
                timeZone.getID(),
                timeZone.getOffset(System.currentTimeMillis())
        );
    }

    private static MvnEncoding_1_0 encoding() {
        return new MvnEncoding_1_0(Charset.defaultCharset().name());
    }

    private static MvnBuildAgent_1_0 buildAgent(SystemInfo systemInfo) {
        // Each address is reported as its textual IP form.
        return new MvnBuildAgent_1_0(systemInfo.userName(),
                systemInfo.localHostName(),
                systemInfo.publicHostName(),
                systemInfo.addresses().stream().map(InetAddress::getHostAddress).collect(Collectors.toList()));
    }

}
