/*
 * Publishes events through the forwarder only while the worker is not stopped. Events published
 * after the worker stops are dropped without notice.
 */
package com.torronix.maven.scan.extension.internal.listener.system;

import com.torronix.scan.plugin.internal.worker.Worker;

public final class EventListenerSystem {
    private final Worker worker;
    private final EventForwarder forwarder;

    EventListenerSystem(Worker worker, EventForwarder adapter) {
        this.worker = worker;
        this.forwarder = adapter;
    }

    public void publish(Object event) {
        if (!worker.isStopped()) {
            forwarder.forward(event);
        }
    }
}
