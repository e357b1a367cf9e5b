/*
 * Creates Surefire's DefaultReporterFactory by reflection and exposes it through a proxy
 * interface. init builds the factory from the unwrapped report configuration and console logger
 * plus the fork number. Callers then obtain a listener, start the run, can merge other factories
 * into this one, and close it to get the RunResult. Which listener kind they get depends on the
 * Surefire version.
 */
package com.torronix.maven.testdistribution.extension.surefire;

import com.torronix.enterprise.version.SurefireVersion;
import com.torronix.maven.extension.internal.dep.org.apache.commons.lang3.reflect.ConstructorUtils;
import com.torronix.reflect.DelegateProxy;
import com.torronix.reflect.NotDelegated;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Represents a Surefire {@code DefaultReporterFactory}.
 *
 */
public interface ReporterFactory extends DelegateProxy.Wrapper<Object> {

    static ReporterFactory init(
        ClassLoader classLoader,
        StartupReportConfiguration startupReportConfiguration,
        ConsoleLogger consoleLogger,
        Integer forkNumber
    ) {
        try {
            Class<?> reporterFactoryClass = classLoader.loadClass("org.apache.maven.plugin.surefire.report.DefaultReporterFactory");
            Object rootReporterFactory = ConstructorUtils.invokeConstructor(
                reporterFactoryClass,
                startupReportConfiguration.getDelegate(),
                consoleLogger.getDelegate(),
                forkNumber
            );
            return DelegateProxy.wrap(rootReporterFactory, ReporterFactory.class);
        } catch (Exception e) {
            // Failures in class loading, constructor matching or the constructor itself all end up
            // as an IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Surefire 3.0.0-M6 and later get the test report listener; older versions get the reporter.
     */
    @NotDelegated
    default ReportListener createSurefireRunReportListener(SurefireVersion surefireVersionNumber) {
        if (SurefireReportListener.isSupportedBySurefireVersion(surefireVersionNumber)) {
            return createTestReportListener();
        }
        return createReporter();
    }

    Reporter createReporter();

    SurefireReportListener createTestReportListener();

    void runStarting();

    /**
     * Unwraps each proxy first, so mergeFromOtherFactories receives the raw Surefire factory
     * objects rather than the proxies.
     */
    @NotDelegated
    default void mergeFromOtherReporterFactories(Collection<ReporterFactory> reporterFactories) {
        List<Object> reporterFactoryDelegates = reporterFactories.stream()
            .map(DelegateProxy.Wrapper::getDelegate)
            .collect(Collectors.toList());
        mergeFromOtherFactories(reporterFactoryDelegates);
    }

    void mergeFromOtherFactories(Collection<Object> reporterFactories);

    RunResult close();

}
