/*
 * Creates the reporter's root reporter factory by reflection and exposes it through a typed
 * interface. It also picks the listener kind that matches the reporter version and merges other
 * factories' delegates into this one before close returns the run result.
 */
package com.torronix.maven.testdistribution.extension.surefire;

import com.torronix.delegation.DelegatingProxies;
import com.torronix.enterprise.version.VersionNumber;
import com.torronix.maven.extension.internal.dep.org.apache.commons.lang3.reflect.ConstructorUtils;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public interface ReporterFactory extends DelegatingProxies.Delegating<Object> {

    /**
     * The factory class is loaded from the given loader, and the configuration and logger are
     * unwrapped so the constructor receives the reporter's own objects.
     */
    static ReporterFactory init(ClassLoader classLoader, StartupReportConfiguration startupReportConfiguration, ConsoleLogger log, Integer forkNumber) {
        try {
            Class<?> reporterFactoryClass = classLoader.loadClass("org.apache.maven.plugin.surefire.report.DefaultReporterFactory");
            Object rootReporterFactory = ConstructorUtils.invokeConstructor(reporterFactoryClass, startupReportConfiguration.getDelegate(), log.getDelegate(), forkNumber);
            return DelegatingProxies.create(rootReporterFactory, ReporterFactory.class);
        } catch (Exception e) {
            // Any failure, including a missing class or constructor, becomes an unchecked
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    default TestListener createSurefireRunReportListener(VersionNumber surefireVersionNumber) {
        // 3.0.0-M6 and later get the listener that writes entry objects; older versions get the
        // listener that writes strings or bytes.
        if (ModernTestListener.isSupportedBySurefireVersion(surefireVersionNumber)) {
            return createTestReportListener();
        } else {
            return createReporter();
        }
    }

    LegacyTestListener createReporter();
    ModernTestListener createTestReportListener();

    void runStarting();

    default void mergeFromOtherReporterFactories(Collection<ReporterFactory> factories) {
        // The handles are unwrapped to their delegates because the underlying merge method expects
        // the reporter's own factory objects.
        List<Object> delegates = factories.stream().map(f -> f.getDelegate()).collect(Collectors.toList());
        mergeFromOtherFactories(delegates);
    }

    void mergeFromOtherFactories(Collection<Object> factories);

    RunResult close();
}
