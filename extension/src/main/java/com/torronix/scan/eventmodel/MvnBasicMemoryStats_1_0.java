/*
 * Immutable event payload carrying a memory summary: a maximum, a list of peak pool snapshots and
 * a GC time, each set once by the Jackson creator constructor.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.memory.MvnMemoryPoolSnapshot_1_0;

import java.util.List;

@MavenVersion
@MavenExtensionVersion
public class MvnBasicMemoryStats_1_0 implements EventData {
    public final long max;
    /**
     * The constructor keeps the caller's list reference as given, with no check on it.
     */
    public final List<? extends MvnMemoryPoolSnapshot_1_0> peakSnapshots;
    public final long gcTime;

    @JsonCreator
    public MvnBasicMemoryStats_1_0(long max, List<? extends MvnMemoryPoolSnapshot_1_0> peakSnapshots, long gcTime) {
        this.max = max;
        this.peakSnapshots = peakSnapshots;
        this.gcTime = gcTime;
    }
}
