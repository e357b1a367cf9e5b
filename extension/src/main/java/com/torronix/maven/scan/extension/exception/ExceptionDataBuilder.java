/*
 * Builds the event-model exception data recorded with Maven build events by plugging
 * Maven-specific types into a shared base builder. The constructor gives the base class an id
 * allocator driven by the hash spec below, and a stack trace factory that resolves file references
 * through the context's FileRefFactory. The base class calls the raw hooks newException and
 * newExceptionData, which forward to the typed creators. forContext keeps one builder per
 * attachment registry, so a FileRefFactory must be attached to that registry before the first
 * call.
 */
package com.torronix.maven.scan.extension.exception;

import com.torronix.maven.scan.extension.internal.listener.system.AttachmentRegistry;
import com.torronix.maven.scan.extension.fileref.FileRefFactory;
import com.torronix.maven.scan.extension.stacktrace.MvnStackTraceFactory;
import com.torronix.scan.eventmodel.MvnExceptionData_1_0;
import com.torronix.scan.eventmodel.Nullable;
import com.torronix.scan.eventmodel.exception.MvnException_1_0;
import com.torronix.scan.eventmodel.exception.MvnStackFrame_1_0;
import com.torronix.scan.eventmodel.exception.MvnStackTrace_1_0;
import com.torronix.scan.plugin.internal.hashing.Hasher;
import com.torronix.scan.plugin.internal.hashing.IdAllocator;
import com.torronix.scan.plugin.internal.model.exception.AbstractExceptionDataBuilder;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class ExceptionDataBuilder extends AbstractExceptionDataBuilder {

    /**
     * Feeds the fields that describe an exception into the allocator's hash in a fixed order:
     * class name, message, stack trace id, cause ids and class-level annotations. Metadata is not
     * hashed, which matches createException leaving it out of the model.
     */
    private static final Hasher<MvnException_1_0> exceptionSpec = (exception, spec) -> {
        spec.putString(exception.className);
        spec.putString(exception.message);
        spec.putLong(exception.stackTrace);
        spec.putLongs(exception.causes);
        spec.putStrings(exception.classLevelAnnotations);
    };

    private ExceptionDataBuilder(FileRefFactory fileRefFactory) {
        super(
            IdAllocator.of(exceptionSpec),
            new MvnStackTraceFactory(fileRefFactory)
        );
    }

    /**
     * findOrAttach hands back the builder already attached to ctx or attaches a new one, so every
     * caller on one context shares a builder and its allocator.
     */
    public static ExceptionDataBuilder forContext(AttachmentRegistry ctx) {
        return ctx.findOrAttach(ExceptionDataBuilder.class, () -> new ExceptionDataBuilder(ctx.require(FileRefFactory.class)));
    }

    /**
     * The metadata argument is accepted for the base signature but not passed on, because
     * MvnException_1_0 has no field for it.
     */
    protected MvnException_1_0 createException(String className, @Nullable String message, long stackTrace, List<Long> causes, Map<String, String> metadata, List<String> classLevelAnnotations) {
        return new MvnException_1_0(className, message, stackTrace, causes, classLevelAnnotations);
    }

    /**
     * Returns an empty map for every Throwable, so no per-exception metadata is gathered.
     */
    @Override
    protected Map<String, String> exceptionMetadata(Throwable t) {
        return Collections.emptyMap();
    }

    protected MvnExceptionData_1_0 createExceptionData(Map<Long, ? extends MvnException_1_0> exceptions, Map<Long, ? extends MvnStackTrace_1_0> stackTraces, Map<Long, ? extends MvnStackFrame_1_0> stackFrames) {
        return new MvnExceptionData_1_0(exceptions, stackTraces, stackFrames);
    }

    // The base class hooks are raw; they delegate to the typed factory methods above.
    @Override
    protected Object newExceptionData(Map exceptions, Map stackTraces, Map stackFrames) {
        return createExceptionData(exceptions, stackTraces, stackFrames);
    }

    @Override
    protected Object newException(String className, @Nullable String message, long stackTrace, List causes, Map metadata, List classLevelAnnotations) {
        return createException(className, message, stackTrace, causes, metadata, classLevelAnnotations);
    }

}
