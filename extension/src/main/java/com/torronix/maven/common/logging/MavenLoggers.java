/*
 * Hands out ScanLog loggers that forward to SLF4J, optionally stripping a trailing Throwable
 * argument so no stack trace is printed. The singleton, acting as a Maven lifecycle participant,
 * copies the request's show-errors flag into one static flag when the session starts. Each wrapper
 * reads that shared flag on every log call, so loggers created before the session starts still
 * follow the setting once it is recorded.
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

/**
 * Records whether Maven runs with {@code -e}; loggers created here drop a trailing
 * {@link Throwable} argument when it does not.
 */
@Singleton
public class MavenLoggers extends AbstractMavenLifecycleParticipant {
    /**
     * Starts true, so throwables are kept until afterSessionStart records the request's setting;
     * static so every wrapper sees the same value.
     */
    static final AtomicBoolean showErrors = new AtomicBoolean(true);

    @Override
    public void afterSessionStart(MavenSession session) {
        showErrors.set(session.getRequest().isShowErrors());
    }

    public static ScanLog getLogger(String name) {
        return wrap(LoggerFactory.getLogger(name));
    }

    public static ScanLog getLogger(Class<?> clazz) {
        return wrap(LoggerFactory.getLogger(clazz));
    }

    static ScanLog wrap(Logger logger) {
        return new Slf4jLogger(logger);
    }

    /**
     * Level checks go straight to the SLF4J logger, while each message method passes its SLF4J
     * method reference to log so the filtering lives in one place.
     */
    static class Slf4jLogger implements ScanLog {

        private final Logger logger;

        Slf4jLogger(Logger delegate) {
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
        public void trace(String message, Object... args) {
            log(logger::trace, message, args);
        }

        @Override
        public void debug(String message, Object... args) {
            log(logger::debug, message, args);
        }

        @Override
        public void info(String message, Object... args) {
            log(logger::info, message, args);
        }

        @Override
        public void warn(String message, Object... args) {
            log(logger::warn, message, args);
        }

        @Override
        public void error(String message, Object... args) {
            log(logger::error, message, args);
        }

        private void log(BiConsumer<String, Object[]> loggingCall, String message, Object[] args) {
            Object[] filteredArgs = args;
            // Only the last argument is checked: without -e, ("x", ex) becomes ("x"), a lone
            // Throwable leaves an empty array, and a Throwable placed earlier in the list is
            // passed through.
            if (args.length > 0 && args[args.length - 1] instanceof Throwable && !showErrors.get()) {
                // strip out the stack trace from the args to avoid logging the stack trace if not -e
                filteredArgs = args.length == 1 ? ArrayUtils.EMPTY_OBJECT_ARRAY : Arrays.copyOf(args, args.length - 1);
            }
            // When nothing is stripped, the caller's array is passed on unchanged.
            loggingCall.accept(message, filteredArgs);
        }
    }

}
