package com.torronix.scan.plugin.internal.capture.stacktrace;

import com.torronix.scan.eventmodel.Nullable;
import com.torronix.scan.plugin.internal.hashing.HashSink;
import com.torronix.scan.plugin.internal.hashing.Hashable;
import com.torronix.scan.plugin.internal.hashing.IdAllocator;
import com.torronix.scan.plugin.internal.hashing.IdStore;
import com.torronix.scan.plugin.internal.model.fileref.AbstractFileRefFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Gives each distinct stack trace and stack frame an id and keeps them, so equal traces and frames are stored once.
 *
 * @param <T> the stack trace
 * @param <F> the stack frame
 * @param <R> the file reference of a frame
 */
public abstract class StackTraceFactory<T, F, R> {

    private final AbstractFileRefFactory<?, R> fileRefFactory;
    private final IdStore<T> stackTraceIds;
    private final IdStore<FrameKey> stackFrameIds = IdAllocator.withDefaultHasher();
    private final Map<Long, T> stackTraces = new LinkedHashMap<>();
    private final Map<Long, F> stackFrames = new LinkedHashMap<>();

    protected StackTraceFactory(AbstractFileRefFactory<?, R> fileRefFactory, IdStore<T> stackTraceIds) {
        this.fileRefFactory = fileRefFactory;
        this.stackTraceIds = stackTraceIds;
    }

    /**
     * Returns the id of the trace made of the given elements.
     */
    public synchronized long create(StackTraceElement[] elements) {
        List<Long> frameIds = new ArrayList<>(elements.length);
        for (StackTraceElement element : elements) {
            long frameId = stackFrameIds.ensureId(new FrameKey(element));
            if (!stackFrames.containsKey(frameId)) {
                // Frames carry their source file name only: the file a class was loaded from is not known here.
                R fileRef = null;
                stackFrames.put(frameId, createStackFrame(resolveClassName(fileRef, element.getClassName()), element.getMethodName(), element.getFileName(), element.getLineNumber(), fileRef));
            }
            frameIds.add(frameId);
        }
        T stackTrace = createStackTrace(frameIds);
        long id = stackTraceIds.ensureId(stackTrace);
        stackTraces.putIfAbsent(id, stackTrace);
        return id;
    }

    public synchronized StackTraceCache<T, F> toCache() {
        return createStackTraceCache(stackTraces, stackFrames);
    }

    protected AbstractFileRefFactory<?, R> getFileRefFactory() {
        return fileRefFactory;
    }

    protected abstract T createStackTrace(List<Long> stackFrameIds);

    protected abstract F createStackFrame(String className, String methodName, @Nullable String fileName, int lineNumber, @Nullable R fileRef);

    protected abstract StackTraceCache<T, F> createStackTraceCache(Map<Long, ? extends T> stackTraceMap, Map<Long, ? extends F> stackFrameMap);

    protected abstract String resolveClassName(@Nullable R fileRef, String actualClassName);

    private static final class FrameKey implements Hashable {
        private final StackTraceElement element;

        private FrameKey(StackTraceElement element) {
            this.element = element;
        }

        @Override
        public void hashInto(HashSink sink) {
            sink.putString(element.getClassName());
            sink.putString(element.getMethodName());
            sink.putString(element.getFileName());
            sink.putInt(element.getLineNumber());
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof FrameKey && element.equals(((FrameKey) o).element);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(element);
        }
    }
}
