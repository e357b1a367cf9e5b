/*
 * Samples system and process resource usage in the background from construction until capture,
 * then turns the collected series into one committed event. The constructor starts a
 * ResourceUsageCapturer at once, at a period read from a system property. capture asks the
 * capturer for an Aggregates, verifies that every series has one entry per timestamp, and commits
 * the encoded result through an EventCommitter. Aggregates is filled slot by slot: addSample opens
 * an index, then the SampleSeries record calls and recordTopProcesses fill it. close shuts the
 * capturer down and must still run after capturing has been disabled.
 */
package com.torronix.scan.plugin.internal.resourceusage;

import com.torronix.enterprise.java.Assertions;
import com.torronix.enterprise.java.encoding.MemorySampleEncoder;
import com.torronix.enterprise.java.encoding.SampleEncoder;
import com.torronix.enterprise.java.encoding.TimestampEncoder;
import com.torronix.nullability.Nullable;
import com.torronix.scan.eventmodel.EventData;
import com.torronix.scan.plugin.internal.buildinfo.userdata.Tag;
import com.torronix.scan.plugin.internal.buildinfo.userdata.UserDataCapturer;
import com.torronix.scan.plugin.internal.event.EventCommitter;
import com.torronix.scan.plugin.internal.event.EventSink;
import com.torronix.scan.plugin.internal.event.time.Clock;
import com.torronix.scan.plugin.internal.event.time.Timestamp;
import com.torronix.scan.plugin.internal.logging.BuildLogger;
import com.torronix.scan.plugin.internal.logging.FeedbackReporter;
import com.torronix.scan.plugin.internal.resourceusage.capture.ResourceUsageCapturer;
import com.torronix.scan.plugin.internal.resourceusage.capture.oshi.OshiCompat;
import com.torronix.scan.plugin.internal.resourceusage.model.ProcessType;
import com.torronix.scan.plugin.internal.resourceusage.model.ResourceUsage;
import com.torronix.scan.plugin.internal.resourceusage.model.ResourceUsageProcess;
import com.torronix.scan.plugin.internal.resourceusage.model.SampleValues;
import com.torronix.scan.plugin.internal.resourceusage.model.TopProcesses;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Continuously captures {@code ResourceUsage} samples at regular time-intervals
 * between the creation of this component and the {@link #capture} of its result.
 */
public final class ResourceUsageCollector<T extends EventData> implements ResourceUsageMonitor<T> {

    private final BuildLogger loggingController;
    private final UserDataCapturer userDataCapturer;
    private final FeedbackReporter feedbackReporter;
    private final EventCommitter<T> eventCommitter;
    private final ResourceUsageCapturer capturer;

    ResourceUsageCollector(
        Clock clock,
        EventSink eventSink,
        FeedbackReporter feedbackReporter,
        BuildLogger loggingController,
        Timestamp resourceUsageEventTimestamp,
        UserDataCapturer userDataCapturer,
        CapturingDecorator resourceDataCapturingDecorator,
        com.torronix.idea.events.IdeaPluginEventConsumer develocityIdeaPluginEventConsumer,
        OshiCompat oshiCompat
    ) {
        this.loggingController = loggingController;
        this.userDataCapturer = userDataCapturer;
        this.feedbackReporter = feedbackReporter;
        // The committer is bound to the timestamp passed in at construction, not to the endOfBuild
        // given later to capture.
        this.eventCommitter = eventSink.committerFor(resourceUsageEventTimestamp);
        this.capturer = new ResourceUsageCapturer(clock, userDataCapturer, feedbackReporter, resourceDataCapturingDecorator, develocityIdeaPluginEventConsumer, oshiCompat, readPeriodMillis());
        // Sampling begins here, so creating a collector already starts background work that only
        // close ends.
        capturer.start();
    }

    /**
     * @param endOfBuild time-stamp for a recorded failure tag and the capturing stats
     * @param eventFactory constructs the event with captured metrics
     */
    @Override
    public void capture(final Timestamp endOfBuild, Function<ResourceUsage, T> eventFactory) {

        // The flag is read on every call, so stats reporting follows the system property as it is
        // at capture time.
        boolean capturingStats = Boolean.getBoolean("scan.resource-usage.internal.capturingStats");
        try {
            Aggregates aggregates = capturer.collect();
            checkAggregates(aggregates);
            eventCommitter.commit(eventFactory.apply(aggregates.toResult()));
        } catch (Throwable failure) {
            if (capturingStats) {
                userDataCapturer.addTag(endOfBuild, Tag.of("resource-usage-failure"));
            }
            loggingController.error("[Resource-Usage] Failed to capture resource usage: " + failure.getMessage(), failure);
        }
        // Stats are reported whether or not the capture succeeded.
        if (capturingStats) {
            feedbackReporter.info("[Resource-Usage] Capturing stats: " + capturer.getStats());
            capturer.recordStats(userDataCapturer, endOfBuild);
        }
    }

    @Override
    public void setCapturingEnabled(boolean isResourceUsageCapturingEnabled) {
        // Only disabling has an effect; passing true never restarts a stopped capturer.
        if (!isResourceUsageCapturingEnabled) {
            capturer.stop();
        }
    }

    private static int readPeriodMillis() {
        try {
            // System.getProperty returns null when the property is unset, and
            // Integer.parseInt(null) throws NumberFormatException. Both a missing and a malformed
            // value therefore fall back to 1000 ms.
            return Integer.parseInt(System.getProperty("scan.resource-usage.internal.periodMillis"));
        } catch (NumberFormatException e) {
            return 1000;
        }
    }

    private static void checkAggregates(Aggregates aggregates) {
        // The argument order sets the list index shown in a failure message: 0 is systemCpu and 13
        // is topByMemorySnapshots.
        checkSizes(
            aggregates.timestamps.size(),
            aggregates.systemCpu.getSamples(),
            aggregates.systemMemory.getSamples(),
            aggregates.processCpu.getSamples(),
            aggregates.processMemory.getSamples(),
            aggregates.diskRead.getSamples(),
            aggregates.diskWrite.getSamples(),
            aggregates.networkReceived.getSamples(),
            aggregates.threadCount.getSamples(),
            aggregates.openFileCount.getSamples(),
            aggregates.contextSwitches.getSamples(),
            aggregates.pageFaults.getSamples(),
            aggregates.topByCpuSnapshots,
            aggregates.topByMemorySnapshots
        );
    }

    /**
     * Every list must match the timestamp count. With 5 timestamps and a systemCpu list of 4, the
     * check fails with "Expected 5 samples, but got 4 for list 0". index copies i because the
     * message lambda can only capture an effectively final variable.
     */
    private static void checkSizes(int expected, List<?>... lists) {
        for (int i = 0; i < lists.length; i++) {
            List<?> list = lists[i];
            int index = i;
            Assertions.check(list.size() == expected, () -> "Expected " + expected + " samples, but got " + list.size() + " for list " + index);
        }
    }

    /**
     * Stops REALLY capturing.
     * Can be used even if capturing is disabled.
     * @see #setCapturingEnabled(boolean)
     */
    @Override
    public void close() {
        // The elapsed time covers only the shutdown call, which waits for the capturer to finish
        // and returns false when that wait did not complete.
        try {
            long start = System.currentTimeMillis();
            boolean closed = capturer.shutdown();
            long end = System.currentTimeMillis();
            if (Boolean.getBoolean("scan.resource-usage.internal.capturingStats")) {
                feedbackReporter.info("[Resource-Usage] closing took " + (end - start) + "ms");
            }
            if (!closed) {
                feedbackReporter.warn("Resource usage collection shutdown not awaited");
            }
        } catch (InterruptedException e) {
            // An interruption during the wait is rethrown unchecked, because close declares no
            // checked exception.
            throw new RuntimeException("Interrupted while waiting for finish capturing", e);
        }
    }

    /**
     * Column-wise store of all samples: position n in timestamps and in every series and snapshot
     * list belongs to the same sampling instant.
     */
    public static final class Aggregates {

        /**
         * Placeholder that addSample puts into each new snapshot slot. It is shared by all slots,
         * so it must not be modified, only replaced through recordTopProcesses.
         */
        public static final List<ProcessSample<Long>> emptySnapshot = new ArrayList<>();
        public static final List<ProcessSample<Long>> unusedSnapshot = new ArrayList<>();

        public final List<Long> timestamps = new ArrayList<>();

        public final SampleSeries systemCpu = new SampleSeries();
        public final SampleSeries systemMemory = new SampleSeries();

        public final SampleSeries processCpu = new SampleSeries();
        public final SampleSeries processMemory = new SampleSeries();

        public final SampleSeries diskRead = new SampleSeries();
        public final SampleSeries diskWrite = new SampleSeries();
        public final SampleSeries networkReceived = new SampleSeries();

        /**
         * Null unless assigned from outside; it is passed unchanged into the result.
         */
        @Nullable
        public Long durationMillis;


        public final SampleSeries threadCount = new SampleSeries();
        public final SampleSeries openFileCount = new SampleSeries();

        public final SampleSeries contextSwitches = new SampleSeries();
        public final SampleSeries pageFaults = new SampleSeries();

        /**
         * Insertion-ordered and deduplicated by ProcessInfo.equals, so each process appears once,
         * at the position where it was first recorded. That position becomes its index in
         * toResult.
         */
        private final Set<ProcessInfo> processesSeen = new LinkedHashSet<>();

        // lists per time-snapshot of each process's utilization in that snapshot
        public final List<List<ProcessSample<Long>>> topByCpuSnapshots = new ArrayList<>();
        public final List<List<ProcessSample<Long>>> topByMemorySnapshots = new ArrayList<>();

        /**
         * idx must be an index returned by addSample, or List.set throws
         * IndexOutOfBoundsException. The given lists replace the shared placeholder and are kept
         * by reference.
         */
        public void recordTopProcesses(int idx, List<ProcessSample<Long>> topByCpu, List<ProcessSample<Long>> topByMemory) {
            topByCpuSnapshots.set(idx, topByCpu);
            topByCpu.forEach(it -> processesSeen.add(it.process));

            this.topByMemorySnapshots.set(idx, topByMemory);
            topByMemory.forEach(it -> processesSeen.add(it.process));
        }

        /**
         * Appends a null slot to every series and the placeholder to both snapshot lists, which
         * keeps all lists the same length, and returns the new slot's index. The first call
         * returns 0 and leaves one entry in each list.
         */
        public int addSample(long timestamp) {
            int n = timestamps.size();

            timestamps.add(timestamp);

            systemCpu.addMissing();
            systemMemory.addMissing();

            processCpu.addMissing();
            processMemory.addMissing();

            diskRead.addMissing();
            diskWrite.addMissing();

            networkReceived.addMissing();

            threadCount.addMissing();
            openFileCount.addMissing();

            contextSwitches.addMissing();
            pageFaults.addMissing();

            topByCpuSnapshots.add(emptySnapshot);
            topByMemorySnapshots.add(emptySnapshot);

            return n;
        }

        public ResourceUsage toResult() {
            // The set is copied once, so the process list and the index lookups in toTopProcesses
            // share one order.
            List<ProcessInfo> finalProcesses = Collections.unmodifiableList(new ArrayList<>(processesSeen));

            // Process memory is encoded with MemorySampleEncoder, the four count series with
            // encodeCounters, and the remaining series with SampleEncoder.encode.
            return new ResourceUsage(
                TimestampEncoder.encode(timestamps),
                SampleEncoder.encode(systemCpu.getSamples()),
                SampleEncoder.encode(systemMemory.getSamples()),
                SampleEncoder.encode(processCpu.getSamples()),
                MemorySampleEncoder.encode(processMemory.getSamples()),
                SampleEncoder.encode(diskRead.getSamples()),
                SampleEncoder.encode(diskWrite.getSamples()),
                SampleEncoder.encode(networkReceived.getSamples()),
                durationMillis,
                SampleEncoder.encodeCounters(threadCount.getSamples()),
                SampleEncoder.encodeCounters(openFileCount.getSamples()),
                SampleEncoder.encodeCounters(contextSwitches.getSamples()),
                SampleEncoder.encodeCounters(pageFaults.getSamples()),
                toProcessList(finalProcesses),
                toTopProcesses(topByCpuSnapshots, finalProcesses),
                toTopProcesses(topByMemorySnapshots, finalProcesses)
            );
        }

        private static List<ResourceUsageProcess> toProcessList(List<ProcessInfo> finalProcesses) {
            return finalProcesses.stream()
                .map(p -> new ResourceUsageProcess(p.pid, p.name, p.displayName, p.type))
                .collect(Collectors.toList());
        }

        private static TopProcesses toTopProcesses(
            List<List<ProcessSample<Long>>> topProcesses,
            List<ProcessInfo> finalProcesses
        ) {
            // Each snapshot is split into two parallel structures, process indices into
            // finalProcesses and the encoded values, both in the snapshot's own order.
            return new TopProcesses(
                topProcesses.stream()
                    .map(it -> toIndices(it, finalProcesses))
                    .collect(Collectors.toList()),
                SampleEncoder.encodeNested(topProcesses.stream()
                    .map(it -> it.stream().map(p -> p.value).collect(Collectors.toList()))
                    .collect(Collectors.toList())
                )
            );
        }

        private static List<Integer> toIndices(List<ProcessSample<Long>> timeSnapshot, List<ProcessInfo> finalProcesses) {
            // indexOf compares with ProcessInfo.equals. Every process recorded through
            // recordTopProcesses was added to processesSeen, so its index is found in
            // finalProcesses.
            return timeSnapshot.stream().map(it -> finalProcesses.indexOf(it.process)).collect(Collectors.toList());
        }
    }

    public static final class ProcessSample<D> {

        public final ProcessInfo process;
        public final D value;

        private ProcessSample(ProcessInfo process, D value) {
            this.process = process;
            this.value = value;
        }

        public static ProcessSample<Long> of(ProcessInfo process, @Nullable Long data) {
            // Null, non-negative values and the UNAVAILABLE marker pass through unchanged, and any
            // other negative value is replaced by UNAVAILABLE. A value of 0 is kept as 0.
            Long normalizedData = (data == null || !(data < 0) || SampleValues.UNAVAILABLE.equals(data)) ? data : SampleValues.UNAVAILABLE;
            return new ProcessSample<>(process, normalizedData);
        }

    }

    public static final class ProcessInfo {

        public final int pid;
        public final String name;
        @Nullable
        public final String displayName;
        public final ProcessType type;
        public final long startTime;

        public ProcessInfo(int pid, String name, @Nullable String displayName, ProcessType type, long startTime) {
            this.pid = pid;
            this.name = name;
            this.displayName = displayName;
            this.type = type;
            this.startTime = startTime;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ProcessInfo that = (ProcessInfo) o;
            // Identity covers all five fields, so the start time separates two processes that
            // share a pid at different times.
            return pid == that.pid && startTime == that.startTime && name.equals(that.name) && Objects.equals(displayName, that.displayName) && type == that.type;
        }

        @Override
        public int hashCode() {
            // Hashes the same fields that equals compares, combined with the usual multiply-by-31
            // step, so equal instances land together in processesSeen.
            int result = pid;
            result = 31 * result + name.hashCode();
            result = 31 * result + Objects.hashCode(displayName);
            result = 31 * result + type.hashCode();
            result = 31 * result + Long.hashCode(startTime);
            return result;
        }

        @Override
        public String toString() {
            return "Process{" +
                "pid=" + pid +
                ", name='" + name + '\'' +
                ", displayName='" + displayName + '\'' +
                ", type=" + type +
                ", startTime=" + startTime +
                '}';
        }

    }
}
