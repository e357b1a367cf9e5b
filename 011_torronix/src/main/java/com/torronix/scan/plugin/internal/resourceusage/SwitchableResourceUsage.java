package com.torronix.scan.plugin.internal.resourceusage;

import com.torronix.enterprise.java.concurrent.Reference;
import com.torronix.enterprise.java.concurrent.ReferenceFactory;
import com.torronix.scan.eventmodel.EventData;
import com.torronix.scan.plugin.internal.event.time.Timestamp;
import com.torronix.scan.plugin.internal.resourceusage.model.ResourceUsage;

import java.util.function.Function;

/**
 * Routes every call to a replaceable delegate monitor held in a Reference, so capturing can be
 * turned off while callers keep the same monitor.
 */
final class SwitchableResourceUsage<T extends EventData> implements ResourceUsageMonitor<T> {

    private final Reference<ResourceUsageMonitor<T>> delegate;

    SwitchableResourceUsage(ResourceUsageMonitor<T> initial) {
        this.delegate = ReferenceFactory.create(initial);
    }

    @Override
    public void setCapturingEnabled(boolean isResourceUsageCapturingEnabled) {
        // Enabling is ignored; once disabled, the delegate stays a no-op.
        if (!isResourceUsageCapturingEnabled) {
            ResourceUsageMonitor<T> previous = delegate.get();
            // The old delegate is told to stop first, so a collector halts its sampling before it
            // is swapped out.
            previous.setCapturingEnabled(false);
            // The replacement ignores capture but forwards close, so the previous delegate's
            // shutdown still runs.
            delegate.set(new NoOpResourceUsage<T>() {
                @Override
                public void close() {
                    // may still be closed after capturing was disabled
                    previous.close();
                }
            });
        }
    }

    @Override
    public void capture(Timestamp endOfBuild, Function<ResourceUsage, T> eventFactory) {
        delegate.get().capture(endOfBuild, eventFactory);
    }

    @Override
    public void close() {
        delegate.get().close();
    }

}
