/*
 * Supplier that computes its value on the first get and returns the cached result after that.
 */
package com.torronix.scan.plugin.internal;

import java.util.function.Supplier;

public final class LazyValue<T> implements Supplier<T> {

    private final Supplier<T> supplier;
    private volatile boolean initialized;
    private T value;

    public LazyValue(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    @Override
    public T get() {
        // Double-checked locking: the volatile flag is written after value, so a thread that sees
        // it true also sees value. If the supplier throws, the flag stays false and the next get
        // tries again.
        if (!initialized) {
            synchronized (this) {
                if (!initialized) {
                    T result = supplier.get();
                    value = result;
                    initialized = true;
                    return result;
                }
            }
        }
        return value;
    }
}
