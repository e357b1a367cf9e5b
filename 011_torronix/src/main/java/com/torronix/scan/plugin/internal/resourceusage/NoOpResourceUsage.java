/*
 * Monitor that accepts every call and does nothing: capture commits no event, the switch is
 * ignored and close releases nothing, so it stands in wherever capturing is off.
 */
package com.torronix.scan.plugin.internal.resourceusage;

import com.torronix.scan.eventmodel.EventData;
import com.torronix.scan.plugin.internal.event.time.Timestamp;
import com.torronix.scan.plugin.internal.resourceusage.model.ResourceUsage;

import java.util.function.Function;

class NoOpResourceUsage<T extends EventData> implements ResourceUsageMonitor<T> {

    @Override
    public void capture(Timestamp endOfBuild, Function<ResourceUsage, T> eventFactory) {
        // no-op
    }

    @Override
    public void setCapturingEnabled(boolean isResourceUsageCapturingEnabled) {
        // no-op
    }

    @Override
    public void close() {
        // no-op
    }

}
