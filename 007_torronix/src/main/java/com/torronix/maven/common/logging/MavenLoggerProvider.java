/*
 * Supplies SLF4J loggers wrapped so that a Throwable passed as the last log argument is dropped
 * when the session was started without showing errors. Maven calls afterSessionStart on this
 * lifecycle participant, which stores the request's show-errors setting in one static flag. Every
 * wrapper from getLogger reads that flag at each log call, so loggers obtained before the session
 * starts follow the setting once it is known.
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
 * Hands out loggers that drop a trailing {@link Throwable} argument from log calls
 * unless the build was started with {@code -e}.
 */
@Singleton
@SuppressWarnings("unused")
public class MavenLoggerProvider extends AbstractMavenLifecycleParticipant {

    /**
     * Shared by all wrappers; it starts true, so stack traces are kept for anything logged before
     * afterSessionStart runs.
     */
    static final AtomicBoolean showErrors = new AtomicBoolean(true);

    @Override
    public void afterSessionStart(MavenSession session) {
        showErrors.set(session.getRequest().isShowErrors());
    }

    public static Logger2 getLogger(String name) {
        return wrap(LoggerFactory.getLogger(name));
    }

    public static Logger2 getLogger(Class<?> clazz) {
        return wrap(LoggerFactory.getLogger(clazz));
    }

    /**
     * Each call returns a new wrapper. The is...Enabled checks pass straight through, and only
     * argument lists are filtered.
     */
    static Logger2 wrap(Logger logger) {
        return new SessionAwareLogger(logger);
    }

    static class SessionAwareLogger implements Logger2 {

        private final Logger logger;

        SessionAwareLogger(Logger delegate) {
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
            logFiltered(logger::trace, message, args);
        }

        @Override
        public void debug(String message, Object... args) {
            logFiltered(logger::debug, message, args);
        }

        @Override
        public void info(String message, Object... args) {
            logFiltered(logger::info, message, args);
        }

        @Override
        public void warn(String message, Object... args) {
            logFiltered(logger::warn, message, args);
        }

        @Override
        public void error(String message, Object... args) {
            logFiltered(logger::error, message, args);
        }

        private void logFiltered(BiConsumer<String, Object[]> loggingCall, String message, Object[] args) {
            Object[] filteredArgs = args;
            // A Throwable is removed only when it is the last argument and showErrors is false.
            // For example, {path, ex} becomes {path}, while {ex, path} passes unchanged because
            // the Throwable is not last.
            if (args.length > 0 && args[args.length - 1] instanceof Throwable && !showErrors.get()) {
                // A lone Throwable argument yields the shared empty array. Longer arrays are
                // copied without their last element, so the caller's array is left untouched.
                filteredArgs = args.length == 1 ? ArrayUtils.EMPTY_OBJECT_ARRAY : Arrays.copyOf(args, args.length - 1);
            }
            loggingCall.accept(message, filteredArgs);
        }

    }

}
