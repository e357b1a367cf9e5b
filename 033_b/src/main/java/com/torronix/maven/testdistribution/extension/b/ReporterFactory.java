/*
 * Creates Surefire's DefaultReporterFactory reflectively from a given class loader and exposes it
 * through this interface. The factory then hands out either a TestReportListener or the older
 * reporter, depending on the Surefire version. It can also merge in other factories by passing
 * their underlying objects to mergeFromOtherFactories.
 */
package com.torronix.maven.testdistribution.extension.b;

import com.torronix.maven.extension.internal.dep.org.apache.commons.lang3.reflect.ConstructorUtils;

import java.util.Collection;
import java.util.stream.Collectors;

public interface ReporterFactory extends com.torronix.e.h.a<Object> {
    static ReporterFactory init(ClassLoader classLoader, i startupReportConfiguration, b log, Integer fork) {
        try {
            // The class is resolved through the caller's loader, and ConstructorUtils picks a
            // constructor that fits the runtime types of the three arguments.
            Class<?> reporterFactoryClass = classLoader.loadClass(DEFAULT_REPORTER_FACTORY_CLASS);
            Object defaultReporterFactory =
                ConstructorUtils.invokeConstructor(reporterFactoryClass, startupReportConfiguration.a(), log.a(), fork);
            // The created instance and this interface type are handed to com.torronix.e.h.a, and
            // its result is returned.
            return com.torronix.e.h.a(defaultReporterFactory, ReporterFactory.class);
        } catch (Exception e) {
            // Any loading, lookup or constructor failure is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    String DEFAULT_REPORTER_FACTORY_CLASS = "org.apache.maven.plugin.surefire.report.DefaultReporterFactory";

    /**
     * <p>
     * Compute the {@link j}.
     * </p>
     * <p>
     * It will be {@literal TestReportListener} if the version of surefire supports it, otherwise
     * {@literal g}.
     * </p>
     *
     * @param surefireVersionNumber the surefire version used
     * @return the expected {@literal j}
     */
    @com.torronix.e.b
    default j createSurefireRunReportListener(final SurefireVersion surefireVersionNumber) {
        if (TestReportListener.isSupportedBySurefireVersion(surefireVersionNumber)) {
            return createTestReportListener();
        }
        return createReporter();
    }

    g createReporter();

    TestReportListener createTestReportListener();

    void runStarting();

    @com.torronix.e.b
    default void mergeFromOtherReporterFactories(final Collection<ReporterFactory> reporterFactories) {
        // Each factory is mapped through a() before the resulting list is passed to
        // mergeFromOtherFactories, which takes plain objects.
        mergeFromOtherFactories(reporterFactories.stream().map(com.torronix.e.h.a::a).collect(Collectors.toList()));
    }

    void mergeFromOtherFactories(final Collection<Object> defaultReporterFactories);

    h close();
}
