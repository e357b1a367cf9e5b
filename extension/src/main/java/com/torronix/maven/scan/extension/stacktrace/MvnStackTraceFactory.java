/*
 * Plugs the Maven event-model types for traces, frames and file references into the generic
 * StackTraceFactory. Its overrides build the concrete records and the cache, and leave class names
 * unchanged. Trace ids come from an IdAllocator that hashes each trace.
 */
package com.torronix.maven.scan.extension.stacktrace;

import com.torronix.maven.scan.extension.fileref.FileRefFactory;
import com.torronix.scan.eventmodel.Nullable;
import com.torronix.scan.eventmodel.exception.MvnStackFrame_1_0;
import com.torronix.scan.eventmodel.exception.MvnStackTrace_1_0;
import com.torronix.scan.eventmodel.fileref.MvnFileRef_1_0;
import com.torronix.scan.plugin.internal.capture.stacktrace.StackTraceFactory;
import com.torronix.scan.plugin.internal.hashing.Hasher;
import com.torronix.scan.plugin.internal.hashing.IdAllocator;

import java.util.List;
import java.util.Map;

public final class MvnStackTraceFactory extends StackTraceFactory<MvnStackTrace_1_0, MvnStackFrame_1_0, MvnFileRef_1_0> {
    /**
     * A trace is hashed only on its ordered list of frame ids, so two traces with the same frames
     * in the same order hash alike.
     */
    private final static Hasher<MvnStackTrace_1_0> stackTraceSpec = (r, spec) -> spec.putLongs(r.stackFrames);

    public MvnStackTraceFactory(FileRefFactory fileRefFactory) {
        super(fileRefFactory, IdAllocator.of(stackTraceSpec));
    }

    @Override
    protected MvnStackTrace_1_0 createStackTrace(List<Long> stackFrameIds) {
        return new MvnStackTrace_1_0(stackFrameIds);
    }

    @Override
    protected com.torronix.scan.eventmodel.exception.MvnStackFrame_1_0 createStackFrame(String className, String methodName, @Nullable String fileName, int lineNumber, @Nullable MvnFileRef_1_0 fileRef) {
        // The record's constructor takes fileRef before lineNumber, which is a different order
        // from this method's parameters.
        return new com.torronix.scan.eventmodel.exception.MvnStackFrame_1_0(className, methodName, fileName, fileRef, lineNumber);
    }

    @Override
    protected MvnStackTraceCache createStackTraceCache(Map<Long, ? extends MvnStackTrace_1_0> stackTraceMap, Map<Long, ? extends com.torronix.scan.eventmodel.exception.MvnStackFrame_1_0> stackFrameMap) {
        return new MvnStackTraceCache(stackTraceMap, stackFrameMap);
    }

    @Override
    protected String resolveClassName(MvnFileRef_1_0 fileRef, String actualClassName) {
        // The file reference is ignored, and the runtime class name is used as is.
        return actualClassName;
    }

}
