/*
 * Serializable copy of a Throwable: class name, class annotation names, message and stack trace,
 * linked to converted cause and suppressed entries, so a whole exception chain can travel with a
 * test event.
 */
package com.torronix.maven.scan.extension.test.event.internal;

import java.io.Serializable;
import java.util.List;

public final class TestExceptionData implements Serializable {

    private static final long serialVersionUID = 1L;

    public final String className;
    public final List<String> classLevelAnnotations;
    public final String message;
    public final StackTraceElement[] stackTrace;
    public final TestExceptionData cause;
    public final List<TestExceptionData> suppressed;

    /**
     * Package-private, so instances come from this package; ThrowableConverter supplies the two
     * lists as ArrayLists and passes a null cause when the Throwable has none.
     */
    TestExceptionData(String className, List<String> classLevelAnnotations, String message, StackTraceElement[] stackTrace, TestExceptionData cause, List<TestExceptionData> suppressed) {
        this.className = className;
        this.classLevelAnnotations = classLevelAnnotations;
        this.message = message;
        this.stackTrace = stackTrace;
        this.cause = cause;
        this.suppressed = suppressed;
    }

}
