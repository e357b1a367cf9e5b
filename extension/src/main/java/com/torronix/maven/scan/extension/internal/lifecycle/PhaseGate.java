/*
 * Contract for a gate that parties join, leave, wait on and terminate.
 */
package com.torronix.maven.scan.extension.internal.lifecycle;

public interface PhaseGate {
    void register();
    void deregister();
    void await() throws InterruptedException;
    void terminate();
}
