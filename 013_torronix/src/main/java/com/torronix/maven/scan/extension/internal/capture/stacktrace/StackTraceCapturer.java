/*
 * Maven-specific hooks for the shared stack trace capturer: each override turns trace data into a
 * Maven event-model frame, trace or captured result. Traces are interned by their list of frame
 * ids, so identical traces share one id.
 */
package com.torronix.maven.scan.extension.internal.capture.stacktrace;

import com.torronix.nullability.Nullable;
import com.torronix.scan.eventmodel.maven.exception.MvnStackFrame_1_0;
import com.torronix.scan.eventmodel.maven.exception.MvnStackTrace_1_0;
import com.torronix.scan.eventmodel.maven.fileref.MvnFileRef_1_0;
import com.torronix.scan.plugin.internal.capture.fileref.FileRef;
import com.torronix.scan.plugin.internal.capture.stacktrace.AbstractStackTraceCapturer;
import com.torronix.scan.plugin.internal.identity.Interners;
import com.torronix.scan.plugin.internal.identity.ValueFunnel;

import java.util.List;
import java.util.Map;

public final class StackTraceCapturer extends AbstractStackTraceCapturer<MvnStackFrame_1_0, MvnStackTrace_1_0, com.torronix.maven.scan.extension.internal.capture.stacktrace.CapturedStackTraces> {

    /**
     * Only the frame id list feeds a trace's identity, so two traces with the same frame ids in
     * the same order intern to the same id.
     */
    private static final ValueFunnel<MvnStackTrace_1_0> stackFrameExtractor = (s, w) -> w.putAll(s.stackFrames);

    public StackTraceCapturer(com.torronix.maven.scan.extension.internal.capture.fileref.FileRefFactory fileRefFactory) {
        super(fileRefFactory, Interners.create(stackFrameExtractor));
    }

    @Override
    protected MvnStackTrace_1_0 createStackTrace(List<Long> stackFrames) {
        return new MvnStackTrace_1_0(stackFrames);
    }

    @Override
    protected MvnStackFrame_1_0 createStackFrame(String type, String methodName, @Nullable String filename, int lineNumber, @Nullable FileRef<MvnFileRef_1_0> fileRef) {
        // A null file reference leaves the frame's file reference null; otherwise the frame stores
        // the reference's value, not the wrapper.
        return new MvnStackFrame_1_0(type, methodName, filename, fileRef == null ? null : fileRef.getValue(), lineNumber);
    }

    @Override
    protected com.torronix.maven.scan.extension.internal.capture.stacktrace.CapturedStackTraces createCapture(Map<Long, ? extends MvnStackTrace_1_0> stackTraces, Map<Long, ? extends MvnStackFrame_1_0> stackFrames) {
        return new com.torronix.maven.scan.extension.internal.capture.stacktrace.CapturedStackTraces(stackTraces, stackFrames);
    }

    @Override
    protected String resolveClassName(FileRef<MvnFileRef_1_0> fileRef, String className) {
        // The class name is returned unchanged and the file reference is not consulted.
        return className;
    }
}
