package com.torronix.scan.plugin.internal.system.memory;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the JVM's memory figures: the peak usage of each memory pool and the time spent in garbage collection.
 *
 * @param <T> the snapshot of a memory pool
 */
public final class MemoryMonitor<T> {

    public interface SnapshotFactory<T> {
        T create(String name, boolean heap, long init, long used, long committed, long max);
    }

    private final SnapshotFactory<T> snapshotFactory;

    private MemoryMonitor(SnapshotFactory<T> snapshotFactory) {
        this.snapshotFactory = snapshotFactory;
    }

    public static <T> MemoryMonitor<T> create(SnapshotFactory<T> snapshotFactory) {
        return new MemoryMonitor<>(snapshotFactory);
    }

    /**
     * The peak usage of each valid pool since the JVM started.
     */
    public List<T> peakSnapshots() {
        List<T> snapshots = new ArrayList<>();
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            MemoryUsage peak = pool.getPeakUsage();
            if (peak != null) {
                snapshots.add(snapshotFactory.create(pool.getName(), pool.getType() == MemoryType.HEAP, peak.getInit(), peak.getUsed(), peak.getCommitted(), peak.getMax()));
            }
        }
        return snapshots;
    }

    /**
     * The milliseconds all collectors spent collecting; a collector that does not tell (-1) counts as 0.
     */
    public long gcTime() {
        long total = 0;
        for (GarbageCollectorMXBean collector : ManagementFactory.getGarbageCollectorMXBeans()) {
            total += Math.max(0, collector.getCollectionTime());
        }
        return total;
    }
}
