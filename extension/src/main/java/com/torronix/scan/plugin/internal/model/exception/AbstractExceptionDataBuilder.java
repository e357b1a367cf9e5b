package com.torronix.scan.plugin.internal.model.exception;

import com.torronix.scan.eventmodel.Nullable;
import com.torronix.scan.plugin.internal.capture.stacktrace.StackTraceCache;
import com.torronix.scan.plugin.internal.capture.stacktrace.StackTraceFactory;
import com.torronix.scan.plugin.internal.hashing.IdStore;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects the exceptions of a build, with their stack traces, under ids that events refer to. At the end of the
 * build toEventData() makes the one exception data event that holds them all.
 *
 * @param <E> the exception
 */
public abstract class AbstractExceptionDataBuilder<E> {

    private final IdStore<E> exceptionIds;
    private final StackTraceFactory<?, ?, ?> stackTraceFactory;
    private final Map<Long, E> exceptions = new LinkedHashMap<>();

    protected AbstractExceptionDataBuilder(IdStore<E> exceptionIds, StackTraceFactory<?, ?, ?> stackTraceFactory) {
        this.exceptionIds = exceptionIds;
        this.stackTraceFactory = stackTraceFactory;
    }

    /**
     * Adds the throwable and its causes; returns the throwable's id, or null for null.
     */
    @Nullable
    public synchronized Long build(@Nullable Throwable throwable) {
        if (throwable == null) {
            return null;
        }
        return addThrowable(throwable, Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    private long addThrowable(Throwable throwable, Set<Throwable> seen) {
        seen.add(throwable);
        long stackTrace = addStackTrace(throwable.getStackTrace());
        Throwable cause = throwable.getCause();
        // A cause already on the chain would loop: it is left out.
        List<Long> causes = cause == null || seen.contains(cause)
            ? Collections.emptyList()
            : Collections.singletonList(addThrowable(cause, seen));
        List<String> classLevelAnnotations = new ArrayList<>();
        for (Annotation annotation : throwable.getClass().getAnnotations()) {
            classLevelAnnotations.add(annotation.annotationType().getName());
        }
        return addException(newException(throwable.getClass().getName(), throwable.getMessage(), stackTrace, causes, exceptionMetadata(throwable), classLevelAnnotations));
    }

    @SuppressWarnings("unchecked")
    public synchronized long addException(Object exception) {
        long id = exceptionIds.ensureId((E) exception);
        exceptions.putIfAbsent(id, (E) exception);
        return id;
    }

    public long addStackTrace(StackTraceElement[] stackTrace) {
        return stackTraceFactory.create(stackTrace);
    }

    public synchronized Object toEventData() {
        StackTraceCache<?, ?> stackTraces = stackTraceFactory.toCache();
        return newExceptionData(new LinkedHashMap<>(exceptions), stackTraces.getStackTraces(), stackTraces.getStackFrames());
    }

    protected abstract Map<String, String> exceptionMetadata(Throwable t);

    protected abstract Object newExceptionData(Map<Long, E> exceptions, Map<Long, ?> stackTraces, Map<Long, ?> stackFrames);

    protected abstract Object newException(String className, @Nullable String message, long stackTrace, List<Long> causes, Map<String, String> metadata, List<String> classLevelAnnotations);

}
