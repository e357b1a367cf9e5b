/*
 * Provides a ScanEventSpy whose three callbacks ignore their arguments and do nothing.
 */
package com.torronix.maven.scan.extension.lifecycle;

import org.apache.maven.eventspy.EventSpy;

/**
 * An event spy that does nothing.
 */
public final class NoOpScanEventSpy implements ScanEventSpy {

    @Override
    public void onInit(EventSpy.Context context) { }

    @Override
    public void onEvent(Object event) { }

    @Override
    public void onCompletion() { }

}
