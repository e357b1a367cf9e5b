/*
 * Turns a Throwable into a TestExceptionData tree, recursing into its cause and each suppressed
 * throwable so the nested structure is kept.
 */
package com.torronix.maven.scan.extension.test.event.internal;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public final class ThrowableConverter {

    public static TestExceptionData convert(Throwable throwable) {
        // A null input gives null, which is also where the recursion over causes stops.
        if (throwable == null) {
            return null;
        }
        String className = throwable.getClass().getName();
        String message = throwable.getMessage();
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        // getAnnotations returns the annotations present on the exception's class, including
        // inherited ones; only their type names are kept.
        List<String> classLevelAnnotations = Arrays.stream(throwable.getClass().getAnnotations())
            .map(Annotation::annotationType)
            .map(Class::getName)
            .collect(Collectors.toCollection(ArrayList::new));
        TestExceptionData cause = convert(throwable.getCause());
        // Each suppressed throwable is converted recursively with its own cause and suppressed
        // entries; none gives an empty list, not null.
        List<TestExceptionData> suppressed = Arrays.stream(throwable.getSuppressed())
            .map(ThrowableConverter::convert)
            .collect(Collectors.toCollection(ArrayList::new));
        return new TestExceptionData(className, classLevelAnnotations, message, stackTrace, cause, suppressed);
    }

    private ThrowableConverter() {
    }
}
