/*
 * A callback for captured text. text must be implemented, while onClose defaults to doing nothing.
 */
package com.torronix.output;

public interface OutputHandler {

    void text(String text);
    default void onClose() {}

}
