/*
 * Supplies ScanLog wrappers around SLF4J loggers and, as a Maven lifecycle participant, records
 * whether the session asked to show errors. That flag is a static AtomicBoolean shared by every
 * wrapper, so loggers created before the session starts also see the update. Until then it stays
 * true, and exceptions are logged in full. When it is false, a trailing Throwable argument is
 * removed before the call reaches SLF4J, so the message is logged without its stack trace.
 */
package com.torronix.maven.common.logging;

import com.torronix.maven.extension.internal.dep.org.apache.commons.lang3.ArrayUtils;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

import javax.inject.Singleton;

import org.apache.maven.AbstractMavenLifecycleParticipant;
import org.apache.maven.execution.MavenSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class LoggerProvider extends AbstractMavenLifecycleParticipant {

    /**
     * Static, so the static factory methods and every wrapper read the same value without needing
     * an instance.
     */
    static final AtomicBoolean showErrors = new AtomicBoolean(true);

    @Override
    public void afterSessionStart(MavenSession session) {
        // Maven's show-errors setting (the -e option) decides the value.
        showErrors.set(session.getRequest().isShowErrors());
    }

    public static ScanLog getLogger(String name) {
        return wrap(LoggerFactory.getLogger(name));
    }

    public static ScanLog getLogger(Class<?> clazz) {
        return wrap(LoggerFactory.getLogger(clazz));
    }

    static ScanLog wrap(Logger logger) {
        return new Slf4jLog(logger);
    }

    static class Slf4jLog implements ScanLog {

        private final Logger logger;

        Slf4jLog(Logger delegate) {
            this.logger = delegate;
        }

        @Override
        public boolean isTraceEnabled() {
            return logger.isTraceEnabled();
        }

        @Override
        public boolean isDebugEnabled() {
            return logger.isDebugEnabled();
        }

        @Override
        public boolean isInfoEnabled() {
            return logger.isInfoEnabled();
        }

        @Override
        public boolean isWarnEnabled() {
            return logger.isWarnEnabled();
        }

        @Override
        public boolean isErrorEnabled() {
            return logger.isErrorEnabled();
        }

        @Override
        public void trace(String msg, Object... args) {
            log(logger::trace, msg, args);
        }

        @Override
        public void debug(String msg, Object... args) {
            log(logger::debug, msg, args);
        }

        @Override
        public void info(String msg, Object... args) {
            log(logger::info, msg, args);
        }

        @Override
        public void warn(String msg, Object... args) {
            log(logger::warn, msg, args);
        }

        @Override
        public void error(String msg, Object... args) {
            log(logger::error, msg, args);
        }

        // Drops a trailing Throwable argument unless errors are to be shown
        private void log(BiConsumer<String, Object[]> call, String msg, Object[] args) {
            Object[] adaptedArgs = args;
            // SLF4J treats a final Throwable argument as the exception whose stack trace it
            // prints.
            if (args.length > 0 && (args[args.length - 1] instanceof Throwable)) {
                if (!showErrors.get()) {
                    if (args.length == 1) {
                        // E.g. args {ex} become empty and args {"x", ex} become {"x"}, so only the
                        // exception is dropped and the placeholders still fill.
                        adaptedArgs = ArrayUtils.EMPTY_OBJECT_ARRAY;
                    } else {
                        adaptedArgs = Arrays.copyOf(args, args.length - 1);
                    }
                }
            }
            call.accept(msg, adaptedArgs);
        }

    }

}
