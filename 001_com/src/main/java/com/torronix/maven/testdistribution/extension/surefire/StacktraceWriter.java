/*
 * Creates the reporter's stack-trace writer from an already deserialized message, trimmed trace
 * and full trace, and exposes it through a typed handle. ReportEntryFactory passes that handle's
 * delegate into each report entry.
 */
package com.torronix.maven.testdistribution.extension.surefire;

import com.torronix.delegation.DelegatingProxies;
import com.torronix.maven.extension.internal.dep.org.apache.commons.lang3.reflect.ConstructorUtils;

public interface StacktraceWriter extends DelegatingProxies.Delegating<Object> {

    static StacktraceWriter init(ClassLoader classLoader, String message, String smartTrimmed, String stackTrace) {
        try {
            Class<?> stacktraceWriterClass = classLoader.loadClass("org.apache.maven.plugin.surefire.booterclient.output.DeserializedStacktraceWriter");
            // Constructor arguments are, in order: message, trimmed trace, full trace.
            Object stackTraceWriter = ConstructorUtils.invokeConstructor(stacktraceWriterClass, message, smartTrimmed, stackTrace);
            return DelegatingProxies.create(stackTraceWriter, StacktraceWriter.class);
        } catch (Exception e) {
            // Any failure becomes an unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

}
