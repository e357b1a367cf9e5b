package com.torronix.maven.scan.extension.lifecycle;

import org.apache.maven.eventspy.EventSpy;

/**
 * Receives the callbacks of a Maven event spy.
 */
public interface ScanEventSpy {

    /**
     * On initialisation.
     */
    void onInit(EventSpy.Context context) throws Exception;

    /**
     * On an arbitrary lifecycle event.
     */
    void onEvent(Object event);

    /**
     * On build completion.
     */
    void onCompletion() throws InterruptedException;

}
