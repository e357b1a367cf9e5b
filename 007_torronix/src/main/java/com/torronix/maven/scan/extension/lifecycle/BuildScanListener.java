package com.torronix.maven.scan.extension.lifecycle;

import org.apache.maven.eventspy.EventSpy;

/**
 * Abstracts receiving build lifecycle information from the core Maven process and managing an in-flight Build Scan.
 */
public interface BuildScanListener {

    /**
     * Follows the EventSpy sequence. init runs before any onEvent, and DefaultBuildScanListener
     * depends on that order.
     */
    void init(EventSpy.Context context) throws Exception;

    void onEvent(Object event);

    /**
     * Called once after the last event. Spooling and publishing happen here.
     */
    void complete() throws InterruptedException;

}
