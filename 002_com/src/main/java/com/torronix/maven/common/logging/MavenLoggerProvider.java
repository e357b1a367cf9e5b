/*
 * Supplies log adapters over SLF4J loggers that forward level checks and log calls unchanged,
 * except that a trailing Throwable argument is removed when error display is off. The switch is
 * the static showErrors flag, which every adapter shares and which executionRequested updates from
 * each Maven execution request. Adapters read the flag on every call, so adapters created earlier
 * follow later changes. Until a request arrives the flag stays true and throwables are kept.
 */
package com.torronix.maven.common.logging;

import com.torronix.maven.common.lifecycle.MavenLifecycleListener;
import com.torronix.maven.extension.internal.dep.org.apache.commons.lang3.ArrayUtils;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

import javax.inject.Singleton;

import org.apache.maven.execution.MavenExecutionRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class MavenLoggerProvider implements MavenLifecycleListener {

    /**
     * Each call builds a new wrapper around the SLF4J logger for that name; no adapters are cached
     * here.
     */
    public static LogAdapter getLogger(String name) {
        return wrap(LoggerFactory.getLogger(name));
    }

    public static LogAdapter getLogger(Class<?> clazz) {
        return wrap(LoggerFactory.getLogger(clazz));
    }

    static LogAdapter wrap(Logger logger) {
        return new DelegatingLogger(logger);
    }

    static class DelegatingLogger implements LogAdapter {

        private final Logger logger;

        DelegatingLogger(Logger delegate) {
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
            dispatch(logger::trace, message, args);
        }

        @Override
        public void debug(String message, Object... args) {
            dispatch(logger::debug, message, args);
        }

        @Override
        public void info(String message, Object... args) {
            dispatch(logger::info, message, args);
        }

        @Override
        public void warn(String message, Object... args) {
            dispatch(logger::warn, message, args);
        }

        @Override
        public void error(String message, Object... args) {
            dispatch(logger::error, message, args);
        }

        // Drops a trailing Throwable argument unless errors are to be shown
        private static void dispatch(BiConsumer<String, Object[]> loggingCall, String message, Object[] args) {
            Object[] filteredArgs = args;
            // Only the last argument is tested. With errors hidden, args ["a", ex] become the copy
            // ["a"], and a lone Throwable leaves an empty array. A Throwable anywhere else in the
            // list is passed on as is.
            if (args.length > 0 && args[args.length - 1] instanceof Throwable && !showErrors.get()) {
                filteredArgs = args.length == 1 ? ArrayUtils.EMPTY_OBJECT_ARRAY : Arrays.copyOf(args, args.length - 1);
            }
            loggingCall.accept(message, filteredArgs);
        }
    }

    /**
     * Defaults to true so throwables are logged before any execution request sets it.
     */
    final static AtomicBoolean showErrors = new AtomicBoolean(true);

    @Override
    public void executionRequested(MavenExecutionRequest mavenExecutionRequest) {
        // Overwrites the flag for every adapter at once, including adapters created earlier.
        showErrors.set(mavenExecutionRequest.isShowErrors());
    }
}
