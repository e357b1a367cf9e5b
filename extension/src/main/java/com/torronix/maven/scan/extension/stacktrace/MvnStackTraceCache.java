/*
 * Maven-specific stack trace cache that keeps lookup maps of traces and frames keyed by id, all
 * handled by the generic StackTraceCache.
 */
package com.torronix.maven.scan.extension.stacktrace;

import com.torronix.scan.eventmodel.exception.MvnStackTrace_1_0;
import com.torronix.scan.plugin.internal.capture.stacktrace.StackTraceCache;

import java.util.Map;

public final class MvnStackTraceCache extends StackTraceCache<MvnStackTrace_1_0, com.torronix.scan.eventmodel.exception.MvnStackFrame_1_0> {
    /**
     * Package-private, so instances come from MvnStackTraceFactory.createStackTraceCache.
     */
    MvnStackTraceCache(Map<Long, ? extends MvnStackTrace_1_0> stackTraceMap, Map<Long, ? extends com.torronix.scan.eventmodel.exception.MvnStackFrame_1_0> stackFrameMap) {
        super(stackTraceMap, stackFrameMap);
    }
}
