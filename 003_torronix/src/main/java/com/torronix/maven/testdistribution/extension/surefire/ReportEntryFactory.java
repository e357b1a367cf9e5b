/*
 * Builds Surefire CategorizedReportEntry objects by reflection through Surefire's own class
 * loader, because the constructor shape differs by Surefire version. from picks one of three
 * subclasses by version, the base constructor loads the entry class, and each subclass resolves
 * its matching constructor once when it is built. createEntry then maps test descriptors onto that
 * constructor's arguments. Shared helpers drop display names that merely repeat the technical name
 * and strip a trailing "()" from method names.
 */
package com.torronix.maven.testdistribution.extension.surefire;

import com.torronix.annotations.Nullable;
import com.torronix.enterprise.common.version.Comparisons;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.TestDescriptor;
import com.torronix.enterprise.version.SurefireVersion;
import com.torronix.maven.extension.internal.dep.org.apache.commons.lang3.reflect.ConstructorUtils;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

public abstract class ReportEntryFactory {

    /**
     * Set by the base constructor before a subclass constructor body runs, so each subclass can
     * look up its constructor on it right after super().
     */
    final Class<?> categorizedReportEntryClass;

    /**
     * Versions from 3.0.0-M6 get the run-mode constructor, 3.0.0-M4 up to before M6 the
     * nine-argument one, and older versions the six-argument one. For example, 3.0.0-M5 gets
     * MidEntryFactory, whose entry class is then loaded from the api.report package.
     */
    public static ReportEntryFactory from(SurefireVersion surefireVersion, ClassLoader surefireClassLoader) {
        try {
            if (Comparisons.isAtLeast(surefireVersion, KnownSurefireVersions.V3_0_0_M6)) {
                return new ModernEntryFactory(surefireVersion, surefireClassLoader);
            } else if (Comparisons.isAtLeast(surefireVersion, KnownSurefireVersions.V3_0_0_M4)) {
                return new MidEntryFactory(surefireVersion, surefireClassLoader);
            } else {
                return new BasicEntryFactory(surefireVersion, surefireClassLoader);
            }
        } catch (ReflectiveOperationException e) {
            // A class or constructor that Surefire's loader cannot supply surfaces here, when the
            // factory is created.
            throw new IllegalStateException(e);
        }
    }

    ReportEntryFactory(SurefireVersion surefireVersion, ClassLoader surefireClassLoader) throws ReflectiveOperationException {
        this.categorizedReportEntryClass = loadCategorizedReportEntryClass(surefireVersion, surefireClassLoader);
    }

    /**
     * Builds one entry for a test class, or for a single method when testMethod is not null; every
     * exception from instantiate, whether reflective or thrown by the Surefire constructor, is
     * rethrown as an IllegalStateException.
     */
    public Object createEntry(
        TestDescriptor testClass,
        @Nullable TestDescriptor testMethod,
        @Nullable String group,
        @Nullable StacktraceWriter stackTraceWriter,
        @Nullable Integer elapsedTimeInMillis,
        String message
    ) {
        try {
            return instantiate(testClass, testMethod, group, stackTraceWriter, elapsedTimeInMillis, message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    abstract Object instantiate(
        TestDescriptor testClass,
        @Nullable TestDescriptor testMethod,
        @Nullable String group,
        @Nullable StacktraceWriter stackTraceWriter,
        @Nullable Integer elapsedTimeInMillis,
        String message
    ) throws ReflectiveOperationException;

    /**
     * Surefire 3.0.0-M5 and later are looked up in org.apache.maven.surefire.api.report, older
     * versions in org.apache.maven.surefire.report.
     */
    private static Class<?> loadCategorizedReportEntryClass(SurefireVersion surefireVersion, ClassLoader surefireClassLoader) throws ClassNotFoundException {
        if (Comparisons.isAtLeast(surefireVersion, KnownSurefireVersions.V3_0_0_M5)) {
            return surefireClassLoader.loadClass("org.apache.maven.surefire.api.report.CategorizedReportEntry");
        } else {
            return surefireClassLoader.loadClass("org.apache.maven.surefire.report.CategorizedReportEntry");
        }
    }

    /**
     * Returns null when the display name equals the technical name, so only a distinct display
     * name is reported; e.g. technical "com.example.FooTest" with display "Foo tests" gives "Foo
     * tests", while an identical display name gives null.
     */
    @Nullable
    private static String getClassDisplayName(TestDescriptor testClass) {
        String classDisplayName = testClass.getDisplayName();
        return Objects.equals(testClass.getTechnicalName(), classDisplayName) ? null : classDisplayName;
    }

    /**
     * Null for a class-level entry; only a trailing "()" is cut off, so "shouldWork()" becomes
     * "shouldWork" while "shouldWork(int)" is left as is.
     */
    @Nullable
    private static String getMethodName(@Nullable TestDescriptor testMethod) {
        String methodName = testMethod != null ? testMethod.getTechnicalName() : null;
        if (methodName != null && methodName.endsWith("()")) {
            methodName = methodName.substring(0, methodName.length() - 2);
        }
        return methodName;
    }

    /**
     * Compares against the already stripped method name, so a display name "shouldWork()" next to
     * technical name "shouldWork()" is still passed on, because it no longer equals "shouldWork".
     */
    @Nullable
    private static String getMethodDisplayName(@Nullable TestDescriptor testMethod, @Nullable String methodName) {
        String methodDisplayName = testMethod != null ? testMethod.getDisplayName() : null;
        return Objects.equals(methodName, methodDisplayName) ? null : methodDisplayName;
    }


    /**
     * Used for Surefire 3.0.0-M6 and later, whose constructor takes a run mode and a test run id
     * in front of the nine arguments of the mid variant.
     */
    private static class ModernEntryFactory extends ReportEntryFactory {

        /**
         * The NORMAL_RUN constant of Surefire's RunMode enum, looked up by name once and passed
         * with every entry.
         */
        private final Object normalRun;

        final Constructor<?> categorizedReportEntryConstructor;

        ModernEntryFactory(SurefireVersion surefireVersion, ClassLoader surefireClassLoader) throws ReflectiveOperationException {
            super(surefireVersion, surefireClassLoader);

            Class<?> runModeClass = surefireClassLoader.loadClass("org.apache.maven.surefire.api.report.RunMode");
            // A null parameter type in ConstructorUtils matches any reference type; it sits at the
            // stack trace writer position, whose Surefire class is not referenced here.
            categorizedReportEntryConstructor = ConstructorUtils.getMatchingAccessibleConstructor(
                categorizedReportEntryClass,
                runModeClass,
                Long.class,
                String.class, String.class,
                String.class, String.class,
                String.class, null,
                Integer.class, String.class,
                Map.class
            );
            normalRun = Arrays.stream(runModeClass.getEnumConstants())
                .filter(value -> "NORMAL_RUN".equals(((Enum) value).name()))
                .findAny()
                .orElseThrow(() -> new IllegalStateException("Could not find NORMAL_RUN run mode"));
        }

        @Override
        Object instantiate(
            TestDescriptor testClass,
            @Nullable TestDescriptor testMethod,
            @Nullable String group,
            @Nullable StacktraceWriter stackTraceWriter,
            @Nullable Integer elapsedTimeInMillis,
            String message
        ) throws ReflectiveOperationException {
            Object runMode = normalRun;
            Long testRunId = null;
            String className = testClass.getTechnicalName();
            String classDisplayName = getClassDisplayName(testClass);
            String methodName = getMethodName(testMethod);
            String methodDisplayName = getMethodDisplayName(testMethod, methodName);
            // The constructor needs the wrapped Surefire writer object rather than the proxy, so
            // the delegate is unwrapped; a missing writer stays null.
            Object stackTraceWriterDelegate = stackTraceWriter == null ? null : stackTraceWriter.getDelegate();
            return categorizedReportEntryConstructor.newInstance(
                runMode,
                testRunId,
                className, classDisplayName,
                methodName, methodDisplayName,
                group, stackTraceWriterDelegate,
                elapsedTimeInMillis, message,
                Collections.emptyMap()
            );
        }

    }

    /**
     * Used from Surefire 3.0.0-M4 up to before 3.0.0-M6: class name and display name, method name
     * and display name, group, stack trace writer, elapsed time, message and a Map.
     */
    private static class MidEntryFactory extends ReportEntryFactory {

        final Constructor<?> categorizedReportEntryConstructor;

        MidEntryFactory(SurefireVersion surefireVersion, ClassLoader surefireClassLoader) throws ReflectiveOperationException {
            super(surefireVersion, surefireClassLoader);

            categorizedReportEntryConstructor = ConstructorUtils.getMatchingAccessibleConstructor(
                categorizedReportEntryClass,
                String.class, String.class,
                String.class, String.class,
                String.class, null,
                Integer.class, String.class,
                Map.class
            );
        }

        @Override
        Object instantiate(
            TestDescriptor testClass,
            @Nullable TestDescriptor testMethod,
            @Nullable String group,
            @Nullable StacktraceWriter stackTraceWriter,
            @Nullable Integer elapsedTimeInMillis,
            String message
        ) throws ReflectiveOperationException {
            String className = testClass.getTechnicalName();
            String classDisplayName = getClassDisplayName(testClass);
            String methodName = getMethodName(testMethod);
            String methodDisplayName = getMethodDisplayName(testMethod, methodName);
            Object stackTraceWriterDelegate = stackTraceWriter == null ? null : stackTraceWriter.getDelegate();
            return categorizedReportEntryConstructor.newInstance(
                className, classDisplayName,
                methodName, methodDisplayName,
                group, stackTraceWriterDelegate,
                elapsedTimeInMillis, message,
                Collections.emptyMap()
            );
        }

    }


    /**
     * Used before 3.0.0-M4, where the constructor has no display-name slots and takes a single
     * name string.
     */
    private static class BasicEntryFactory extends ReportEntryFactory {

        final Constructor<?> categorizedReportEntryConstructor;

        BasicEntryFactory(SurefireVersion surefireVersion, ClassLoader surefireClassLoader) throws ReflectiveOperationException {
            super(surefireVersion, surefireClassLoader);

            categorizedReportEntryConstructor = ConstructorUtils.getMatchingAccessibleConstructor(
                categorizedReportEntryClass,
                String.class, String.class,
                String.class, null,
                Integer.class, String.class);
        }

        @Override
        Object instantiate(
            TestDescriptor testClass,
            @Nullable TestDescriptor testMethod,
            @Nullable String group,
            @Nullable StacktraceWriter stackTraceWriter,
            @Nullable Integer elapsedTimeInMillis,
            String message
        ) throws ReflectiveOperationException {
            String className = testClass.getTechnicalName();
            String methodName = getMethodName(testMethod);
            // The name is the stripped method name, or the class name for a class-level entry,
            // with parentheses changed to braces; e.g. "check(int)" becomes "check{int}".
            String finalName = (methodName != null ? methodName : testClass.getTechnicalName())
                .replace('(', '{').replace(')', '}');
            Object stackTraceWriterDelegate = stackTraceWriter == null ? null : stackTraceWriter.getDelegate();
            return categorizedReportEntryConstructor.newInstance(className, finalName, group, stackTraceWriterDelegate, elapsedTimeInMillis, message);
        }

    }

}
