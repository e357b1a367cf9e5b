/*
 * Records build-start facts as events. A worker task writes the build-started marker plus
 * hardware, OS, JVM, locale and encoding details at the start timestamp. A listener on the Maven
 * execution request writes the execution-started event, the build modes and the requested goals.
 * The listener also attaches the offline flag and the modes to the listener context. buildAgent is
 * a separate helper that builds the agent event from system info and the supplied transform
 * functions.
 */
package com.torronix.maven.scan.extension.build;

import com.torronix.maven.scan.extension.internal.listener.system.EventListenerRegistry;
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
import com.torronix.scan.plugin.internal.IoUtils;
import com.torronix.scan.plugin.internal.env.system.SystemInfo;
import com.torronix.scan.plugin.internal.events.EventSink;
import com.torronix.scan.plugin.internal.timestamp.EventTimestamp;
import com.torronix.scan.plugin.internal.worker.Worker;

import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Function;

import org.apache.maven.execution.MavenExecutionRequest;

/**
 * Emits build-start events in two steps. Environment facts are emitted at registration.
 * Request-derived facts are emitted when the MavenExecutionRequest event arrives. The build agent is emitted at the
 * end of the build, once the user's obfuscation functions are known.
 */
public final class BuildStartRecorder {

    public static void register(
            EventSink sink,
            EventTimestamp startTimestamp,
            Worker worker,
            EventListenerRegistry registry
    ) {
        // SystemInfo.current() is evaluated when the worker task runs, not on the registering
        // thread.
        worker.submit(() -> emitBuildStart(sink, startTimestamp, SystemInfo.current()));
        registry.register(MavenExecutionRequest.class, (event, timestamp, context) -> {
            // Only this event uses the request's own timestamp; the modes and goals reuse the
            // build start timestamp.
            sink.record(timestamp, new MvnExecutionStarted_1_0());
            MvnBuildModes_1_0 modes = buildModes(event);
            sink.record(startTimestamp, modes);
            sink.record(startTimestamp, requestedGoals(event));
            // Attached for other listeners: the offline flag under its own type, and the modes
            // object keyed by its class.
            context.attach(new OfflineMode(event.isOffline()));
            context.attach(MvnBuildModes_1_0.class, modes);
        });
    }

    private static void emitBuildStart(EventSink sink, EventTimestamp startTimestamp, SystemInfo systemInfo) {
        sink.record(startTimestamp, new MvnBuildStarted_1_0());
        sink.record(startTimestamp, hardware());

        sink.record(startTimestamp, os(systemInfo));
        sink.record(startTimestamp, jvm(systemInfo));
        sink.record(startTimestamp, locality());
        sink.record(startTimestamp, encoding());
    }

    /**
     * The flags are positional, so their order must match the event constructor. Non-recursive is
     * !isRecursive and batch mode is !isInteractiveMode. The three reactor flags compare the
     * failure-behaviour string: "FAIL_FAST" gives false, true, false, and any other value gives
     * all false. Putting the literal first in equals keeps a null behaviour or checksum policy
     * from throwing. An info logging level leaves both the debug and the error flags false.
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
                MavenExecutionRequest.LOGGING_LEVEL_DEBUG == request.getLoggingLevel(),
                "FAIL_AT_END".equals(request.getReactorFailureBehavior()),
                "FAIL_FAST".equals(request.getReactorFailureBehavior()),
                "FAIL_NEVER".equals(request.getReactorFailureBehavior()),
                "warn".equals(request.getGlobalChecksumPolicy()),
                MavenExecutionRequest.LOGGING_LEVEL_ERROR == request.getLoggingLevel(),
                "fail".equals(request.getGlobalChecksumPolicy())
        );
    }

    /**
     * Uses an empty list when IoUtils.isEmpty reports no goals; otherwise it passes the request's
     * own list.
     */
    private static MvnBuildRequestedGoals_1_0 requestedGoals(MavenExecutionRequest sessionStart) {
        List<String> goals = sessionStart.getGoals();
        return new MvnBuildRequestedGoals_1_0(IoUtils.isEmpty(goals) ? Collections.emptyList() : goals);
    }

    /**
     * The processor count as the JVM reports it when the worker task runs.
     */
    private static MvnHardware_1_0 hardware() {
        return new MvnHardware_1_0(Runtime.getRuntime().availableProcessors());
    }

    /**
     * The family comes from SystemInfo's operating-system view; name, version and architecture
     * come from its properties.
     */
    private static MvnOs_1_0 os(SystemInfo systemInfo) {
        return new MvnOs_1_0(
                systemInfo.getOperatingSystem().getFamily(),
                systemInfo.getProperty("os.name"),
                systemInfo.getProperty("os.version"),
                systemInfo.getProperty("os.arch")
        );
    }

    private static MvnJvm_1_0 jvm(SystemInfo systemInfo) {
        return new MvnJvm_1_0(
                systemInfo.getProperty("java.version"),
                systemInfo.getProperty("java.vendor"),
                systemInfo.getProperty("java.runtime.name"),
                systemInfo.getProperty("java.runtime.version"),
                systemInfo.getProperty("java.class.version"),
                systemInfo.getProperty("java.vm.info"),
                systemInfo.getProperty("java.vm.name"),
                systemInfo.getProperty("java.vm.version"),
                systemInfo.getProperty("java.vm.vendor")
        );
    }

    /**
     * The offset is the zone's UTC offset in milliseconds at the current instant, so daylight
     * saving is included. For a zone one hour ahead of UTC during summer time, it is 7200000.
     */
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

    /**
     * The name of the JVM's default charset at the moment the task runs.
     */
    private static MvnEncoding_1_0 encoding() {
        return new MvnEncoding_1_0(Charset.defaultCharset().name());
    }

    /**
     * Each value passes through the user's obfuscation function; the default for addresses gives their textual IP form.
     */
    public static MvnBuildAgent_1_0 buildAgent(
            SystemInfo systemInfo,
            String publicHostname,
            Function<String, String> usernameObfuscator,
            Function<String, String> hostnameObfuscator,
            Function<List<InetAddress>, List<String>> ipAddressObfuscator
    ) {
        // The same hostname function is applied to both the local and the public hostname. The
        // address function maps the whole address list in one call.
        return new MvnBuildAgent_1_0(usernameObfuscator.apply(systemInfo.getUsername()),
                hostnameObfuscator.apply(systemInfo.getLocalHostname()),
                hostnameObfuscator.apply(publicHostname),
                ipAddressObfuscator.apply(systemInfo.getNetworkAddresses()));
    }

}
