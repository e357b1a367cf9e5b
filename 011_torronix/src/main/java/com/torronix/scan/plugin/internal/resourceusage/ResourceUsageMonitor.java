package com.torronix.scan.plugin.internal.resourceusage;

import com.torronix.scan.eventmodel.EventData;
import com.torronix.scan.plugin.internal.event.time.Timestamp;
import com.torronix.scan.plugin.internal.resourceusage.model.ResourceUsage;

import java.util.function.Function;

/**
 * capture builds the event from what was sampled. close stops sampling and must work even after
 * capturing was disabled.
 */
public interface ResourceUsageMonitor<T extends EventData> extends CapturingSwitch, AutoCloseable {

    void capture(final Timestamp endOfBuild, Function<ResourceUsage, T> eventFactory);

    /**
     * Stops REALLY capturing.
     * Can be used even if capturing is disabled.
     * @see #setCapturingEnabled(boolean)
     */
    @Override
    void close();

}
