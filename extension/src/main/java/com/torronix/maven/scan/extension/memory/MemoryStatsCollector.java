/*
 * Builds a basic memory-statistics event from the JVM's maximum heap limit and a memory monitor's
 * peak pool snapshots and GC time.
 */
package com.torronix.maven.scan.extension.memory;

import com.torronix.scan.eventmodel.MvnBasicMemoryStats_1_0;
import com.torronix.scan.eventmodel.memory.MvnMemoryPoolSnapshot_1_0;
import com.torronix.scan.plugin.internal.system.memory.MemoryMonitor;

public final class MemoryStatsCollector {

    /**
     * Runtime.maxMemory is Long.MAX_VALUE when the JVM sets no limit. The monitor values cover
     * whatever it has gathered up to this call.
     */
    public static MvnBasicMemoryStats_1_0 memoryStats(MemoryMonitor<MvnMemoryPoolSnapshot_1_0> memoryMonitor) {
        return new MvnBasicMemoryStats_1_0(
                Runtime.getRuntime().maxMemory(),
                memoryMonitor.peakSnapshots(),
                memoryMonitor.gcTime()
        );
    }

}
