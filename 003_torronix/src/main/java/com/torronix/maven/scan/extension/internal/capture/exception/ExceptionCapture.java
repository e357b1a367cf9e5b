/*
 * Maven-specific exception capture. The generic base class walks the throwable. This class
 * supplies the record writer, builds the Maven event types and describes mojo exceptions. Two
 * factories create the instance at most once per service scope through getOrCreate; fromServices
 * only looks one up. Metadata is always empty and is dropped when building the exception record.
 */
package com.torronix.maven.scan.extension.internal.capture.exception;

import com.torronix.maven.scan.extension.internal.capture.context.ServiceLocator;
import com.torronix.maven.scan.extension.internal.capture.files.FileRefFactory;
import com.torronix.maven.scan.extension.internal.capture.fileref.FileRefProvider;
import com.torronix.scan.eventmodel.Nullable;
import com.torronix.scan.eventmodel.maven.MvnExceptionData_1_0;
import com.torronix.scan.eventmodel.maven.exception.MvnException_1_0;
import com.torronix.scan.eventmodel.maven.exception.MvnStackFrame_1_0;
import com.torronix.scan.eventmodel.maven.exception.MvnStackTrace_1_0;
import com.torronix.scan.plugin.internal.capture.exception.AbstractExceptionCapture;
import com.torronix.scan.plugin.internal.store.SpecWriter;
import com.torronix.scan.plugin.internal.store.StoreFactory;
import com.torronix.scan.plugin.internal.services.scope.ProjectServices;
import com.torronix.scan.plugin.internal.services.scope.ScopedServices;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.apache.maven.plugin.AbstractMojoExecutionException;
import org.codehaus.plexus.util.StringUtils;

public final class ExceptionCapture extends AbstractExceptionCapture<MvnException_1_0, MvnExceptionData_1_0, MvnStackTrace_1_0, MvnStackFrame_1_0> {

    /**
     * Field order defines the stored spec: class name, message, stack trace id, cause ids, then
     * annotations. Reordering changes what is written.
     */
    private static final SpecWriter<MvnException_1_0> exceptionWriter = (exception, spec) -> {
        spec.writeString(exception.className);
        spec.writeString(exception.message);
        spec.writeLong(exception.stackTrace);
        spec.writeLongs(exception.causes);
        spec.writeStrings(exception.classLevelAnnotations);
    };

    private ExceptionCapture(FileRefFactory fileRefFactory) {
        super(StoreFactory.forWriter(exceptionWriter), new FileRefProvider(fileRefFactory));
    }

    /**
     * Caching the instance in the scope means repeated calls share one capture and its store.
     */
    public static ExceptionCapture fromProjectServices(ServiceLocator ctx) {
        return ctx.getOrCreate(ExceptionCapture.class, () -> new ExceptionCapture(ctx.get(FileRefFactory.class)));
    }

    public static ExceptionCapture fromInjector(ScopedServices ctx) {
        return ctx.getOrCreate(ExceptionCapture.class, () -> new ExceptionCapture(ctx.get(FileRefFactory.class)));
    }

    /**
     * This passes no factory, unlike the two methods above; it only reads what the scope holds.
     */
    public static ExceptionCapture fromServices(ProjectServices ctx) {
        return ctx.get(ExceptionCapture.class);
    }

    @Override
    protected MvnException_1_0 createException(String className, @Nullable String message, long stackTrace, List<Long> causes, Map<String,String> metadata, List<String> classLevelAnnotations) {
        // The metadata map is ignored here, which matches metadataOf always returning an empty
        // map.
        return new MvnException_1_0(className, message, stackTrace, causes, classLevelAnnotations);
    }

    @Override
    protected Map<String, String> metadataOf(Throwable t) {
        return Collections.emptyMap();
    }

    @Override
    protected MvnExceptionData_1_0 createExceptionData(Map<Long, ? extends MvnException_1_0> exceptions, Map<Long, ? extends MvnStackTrace_1_0> stackTraces, Map<Long, ? extends MvnStackFrame_1_0> stackFrames) {
        return new MvnExceptionData_1_0(exceptions, stackTraces, stackFrames);
    }

    @Override
    protected String describe(Throwable t) {
        try {
            // For mojo exceptions, the trimmed short message and the trimmed long message are
            // joined with a newline, and empty parts are skipped. If both are empty, the joiner
            // gives an empty string.
            if (t instanceof AbstractMojoExecutionException) {
                StringJoiner msgBuilder = new StringJoiner("\n");

                String shortMessage = t.getMessage();
                if (StringUtils.isNotEmpty(shortMessage)) {
                    shortMessage = shortMessage.trim();
                    // Example: "Compilation failure" becomes "Compilation failure:", while "Build
                    // failed." is kept as it is.
                    if (!shortMessage.endsWith(".") &&
                        !shortMessage.endsWith("!") &&
                        !shortMessage.endsWith(":")) {
                        shortMessage = shortMessage + ":";
                    }
                    msgBuilder.add(shortMessage);
                }

                String longMessage = ((AbstractMojoExecutionException) t).getLongMessage();
                if (StringUtils.isNotEmpty(longMessage)) {
                    msgBuilder.add(longMessage.trim());
                }

                return msgBuilder.toString();
            } else {
                return t.getMessage();
            }
        } catch(RuntimeException rex) {
            return null;
        }
    }
}
