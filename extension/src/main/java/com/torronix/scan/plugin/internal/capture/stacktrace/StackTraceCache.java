package com.torronix.scan.plugin.internal.capture.stacktrace;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The stack traces and stack frames captured so far, by id.
 */
public class StackTraceCache<T, F> {

    private final Map<Long, T> stackTraces;
    private final Map<Long, F> stackFrames;

    protected StackTraceCache(Map<Long, ? extends T> stackTraceMap, Map<Long, ? extends F> stackFrameMap) {
        this.stackTraces = Collections.unmodifiableMap(new LinkedHashMap<>(stackTraceMap));
        this.stackFrames = Collections.unmodifiableMap(new LinkedHashMap<>(stackFrameMap));
    }

    public Map<Long, T> getStackTraces() {
        return stackTraces;
    }

    public Map<Long, F> getStackFrames() {
        return stackFrames;
    }
}
