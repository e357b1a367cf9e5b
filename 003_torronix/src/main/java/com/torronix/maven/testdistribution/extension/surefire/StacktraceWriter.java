/*
 * Creates Surefire's DeserializedStacktraceWriter by reflection from a message, the smartTrimmed
 * text and the full stack trace. It returns the writer behind a proxy whose delegate
 * ReportEntryFactory passes into report entries.
 */
package com.torronix.maven.testdistribution.extension.surefire;

import com.torronix.maven.extension.internal.dep.org.apache.commons.lang3.reflect.ConstructorUtils;
import com.torronix.reflect.DelegateProxy;

/**
 * Represents a Surefire {@code DeserializedStacktraceWriter}.
 *
 */
public interface StacktraceWriter extends DelegateProxy.Wrapper<Object> {

    static StacktraceWriter init(
        ClassLoader classLoader,
        String message,
        String smartTrimmed,
        String stackTrace
    ) {
        // The class comes from the given loader and the constructor is matched to the three
        // arguments; any failure becomes an IllegalStateException.
        try {
            Class<?> stacktraceWriterClass = classLoader.loadClass("org.apache.maven.plugin.surefire.booterclient.output.DeserializedStacktraceWriter");
            Object stacktraceWriter = ConstructorUtils.invokeConstructor(
                stacktraceWriterClass,
                message,
                smartTrimmed,
                stackTrace
            );
            return DelegateProxy.wrap(stacktraceWriter, StacktraceWriter.class);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

}
