/*
 * Captures the console output of a Maven build in one of two modes, chosen by
 * isCaptureUnsupported. In stream mode (it returns false), init swaps System.out and System.err
 * for fan-out wrappers and reconfigures the SLF4J simple logger so its lines reach those wrappers,
 * and redirectDelegates later adds targets to them. In log-sink mode (it returns true), setLogSink
 * hooks a forwarding consumer into the static log sink field of the logger class.
 * afterExecutionFinished, run through the worker, undoes whichever mode was set up, and the
 * nullable fields carry the saved originals from setup to that teardown.
 */
package com.torronix.maven.internal;

import com.google.inject.Inject;
import com.torronix.develocity.agent.maven.lifecycle.listener.MavenEventListener;
import com.torronix.enterprise.version.maven.MavenVersions;
import com.torronix.maven.common.logging.LoggingSetup;
import com.torronix.maven.common.scopes.ExtensionComponent;
import com.torronix.maven.scan.extension.internal.CurrentMavenVersion;
import com.torronix.nullability.Nullable;
import com.torronix.scan.plugin.internal.worker.Worker;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.apache.maven.eventspy.EventSpy;
import org.apache.maven.execution.MavenExecutionResult;
import org.slf4j.LoggerFactory;

/**
 * Collects output from Maven console.
 */
@ExtensionComponent
public class ConsoleOutputCapture implements MavenEventListener {

    /**
     * Simple-logger setting: when true, the logger keeps the output stream it found at
     * initialization, so replacing System.out later would bypass it.
     */
    private static final String CACHE_OUTPUT_PROPERTY = "org.slf4j.simpleLogger.cacheOutputStream";

    private final Worker worker;

    /**
     * Value the property had before init overwrote it, or null if it was unset; teardown writes it
     * back only when non-null.
     */
    @Nullable private String savedCacheOutputProperty;

    @Nullable private PrintStream originalOut;
    @Nullable private PrintStream originalErr;

    /**
     * Whatever the logger class held before installLogSink replaced it; the forwarding sink keeps
     * feeding it, and restoreLogSink puts it back.
     */
    @Nullable private Consumer<String> previousLogSink;

    /**
     * Non-null only between init in stream mode and teardown, which is the only window in which
     * redirectDelegates has any effect.
     */
    @Nullable private FanOutPrintStream outCapture;
    @Nullable private FanOutPrintStream errCapture;

    /**
     * Kept so teardown can close the streams handed to redirectDelegates.
     */
    @Nullable private PrintStream outDelegate;
    @Nullable private PrintStream errDelegate;

    @Nullable
    private Consumer<String> logSink;

    @Inject
    public ConsoleOutputCapture(Worker worker) {
        this.worker = worker;
    }

    @Override
    public void init(EventSpy.Context context) throws Exception {
        if (isCaptureUnsupported()) {
            return;
        }

        LoggingSetup.initialize();

        // The originals are kept so System.out and System.err can be restored at teardown.
        originalOut = System.out;
        originalErr = System.err;
        outCapture = new FanOutPrintStream(originalOut);
        errCapture = new FanOutPrintStream(originalErr);

        System.setOut(outCapture);
        System.setErr(errCapture);

        // Saved before configureSimpleLogger overwrites it; false makes the reinitialized logger
        // fetch System.out when writing, so its lines pass through the wrappers just installed.
        savedCacheOutputProperty = System.getProperty(CACHE_OUTPUT_PROPERTY);
        configureSimpleLogger(false);
    }

    @Override
    public void afterExecutionFinished(@Nullable MavenExecutionResult mavenExecutionResult) {
        // The whole teardown is handed to the worker instead of running on the calling thread.
        worker.execute(() -> {
            if (isCaptureUnsupported()) {
                restoreLogSink();
                return;
            }

            if (savedCacheOutputProperty != null) {
                configureSimpleLogger(Boolean.parseBoolean(savedCacheOutputProperty));
            }

            // Clearing the captures first turns any later redirectDelegates call into a no-op.
            outCapture = null;
            errCapture = null;

            if (outDelegate != null) {
                outDelegate.close();
                outDelegate = null;
            }
            if (errDelegate != null) {
                errDelegate.close();
                errDelegate = null;
            }

            System.setOut(originalOut);
            System.setErr(originalErr);
        });
    }

    public void redirectDelegates(PrintStream outDelegate, PrintStream errDelegate) {
        if (outCapture != null) {
            this.outDelegate = outDelegate;
            outCapture.addDelegate(outDelegate);
        }
        if (errCapture != null) {
            this.errDelegate = errDelegate;
            errCapture.addDelegate(errDelegate);
        }
    }

    /**
     * Sets the property, then invokes the static init() of the first candidate class that both
     * loads and runs, in the order below; if all five fail, the exception carries the last failure
     * as its cause.
     */
    private static void configureSimpleLogger(boolean enabled) {
        System.setProperty(CACHE_OUTPUT_PROPERTY, Boolean.toString(enabled));
        // reinitialize the first logger class found so it picks up the changed property
        try {
            initLoggerClass("org.mvndaemon.mvnd.logging.slf4j.SimpleLoggerConfiguration");
        } catch (Exception e1) {
            try {
                initLoggerClass("org.slf4j.impl.MvndSimpleLogger");
            } catch (Exception e2) {
                try {
                    initLoggerClass("org.apache.maven.slf4j.MavenBaseLogger");
                } catch (Exception e3) {
                    try {
                        initLoggerClass("org.slf4j.simple.SimpleLogger");
                    } catch (Exception e4) {
                        try {
                            initLoggerClass("org.slf4j.impl.SimpleLogger");
                        } catch (Exception e5) {
                            throw new RuntimeException(
                                "Cannot reinitialize SLF4J to reroute the System.out to capture the console log.",
                                e5
                            );
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolves the class through the loader of the active SLF4J logger factory, which holds the
     * logger implementation in use, and calls its declared no-argument static init();
     * setAccessible allows a non-public one.
     */
    private static void initLoggerClass(String loggerClass) throws Exception {
        Method init = LoggerFactory.getILoggerFactory().getClass().getClassLoader()
                .loadClass(loggerClass)
                .getDeclaredMethod("init");
        init.setAccessible(true);
        init.invoke(null);
    }

    /**
     * Ignored in stream mode, where init already captures output through the wrapped streams.
     */
    public void setLogSink(Consumer<String> newLogSink) {
        if (!isCaptureUnsupported()) {
            return;
        }

        logSink = newLogSink;
        installLogSink();
    }

    private static boolean isCaptureUnsupported() {
        return isMvndRegistryPresent() || CurrentMavenVersion.get().isAtLeast(MavenVersions.WITH_LOG_SINK);
    }

    /**
     * Hook into SLF4J output to capture any log output that happens through SLF4J in-process.
     */
    @SuppressWarnings("unchecked")
    private void installLogSink() {
        try {
            Field logSinkField = findLogSinkField();
            // Read before replacing, so the forwarding sink can keep calling it.
            previousLogSink = (Consumer<String>) logSinkField.get(null);
            logSinkField.set(null, createForwardingSink());
        } catch (Exception e) {
            throw new RuntimeException("Could not set up Maven output capturing", e);
        }
    }

    private Consumer<String> createForwardingSink() {
        // Both fields are read for each line, not when the sink is created; the previous sink
        // receives the line first, then logSink.
        return s -> {
            if (previousLogSink != null) {
                previousLogSink.accept(s);
            }
            if (logSink != null) {
                logSink.accept(s);
            }
        };
    }

    private void restoreLogSink() {
        // Nothing to undo unless setLogSink installed a sink in log-sink mode.
        if (!isCaptureUnsupported() || logSink == null) {
            return;
        }

        try {
            Field logSinkField = findLogSinkField();
            // Writes the saved sink back even when it is null, then clears both fields so a
            // repeated call returns early.
            logSinkField.set(null, previousLogSink);
            previousLogSink = null;
            logSink = null;
        } catch (Exception e) {
            throw new RuntimeException("Could not set up Maven output capturing", e);
        }
    }

    /**
     * Determines whether Mvnd is being used
     */
    private static boolean isMvndRegistryPresent() {
        return System.getProperty("mvnd.registry") != null;
    }

    /**
     * Tries the three class names in order through the SLF4J factory's loader and lets the last
     * ClassNotFoundException propagate; the field, LOG_SINK or else logSink, is static, since
     * callers use a null receiver.
     */
    private static Field findLogSinkField() throws ClassNotFoundException, NoSuchFieldException {
        Class<?> mavenSimpleLoggerClass;
        try {
            mavenSimpleLoggerClass = LoggerFactory.getILoggerFactory().getClass().getClassLoader()
                    .loadClass("org.mvndaemon.mvnd.logging.slf4j.MvndSimpleLogger");
        } catch (ClassNotFoundException e1) {
            try {
                mavenSimpleLoggerClass = LoggerFactory.getILoggerFactory().getClass().getClassLoader()
                        .loadClass("org.slf4j.impl.MvndSimpleLogger");
            } catch (ClassNotFoundException e2) {
                mavenSimpleLoggerClass = LoggerFactory.getILoggerFactory().getClass().getClassLoader()
                        .loadClass("org.apache.maven.slf4j.MavenSimpleLogger");
            }
        }
        Field logSinkField;
        try {
            logSinkField = mavenSimpleLoggerClass.getDeclaredField("LOG_SINK");
        } catch (NoSuchFieldException e) {
            logSinkField = mavenSimpleLoggerClass.getDeclaredField("logSink");
        }
        logSinkField.setAccessible(true);
        return logSinkField;
    }
}
