/*
 * Wraps a capturing operation and returns its result; runCapturing adapts a Runnable by returning
 * null.
 */
package com.torronix.scan.plugin.internal.resourceusage;

import java.util.function.Supplier;

public interface CapturingDecorator {

    <T> T decorate(Supplier<T> capturingOperation);

    default void runCapturing(Runnable capturingOperation) {
        decorate(() -> {
            capturingOperation.run();
            return null;
        });
    }

}
