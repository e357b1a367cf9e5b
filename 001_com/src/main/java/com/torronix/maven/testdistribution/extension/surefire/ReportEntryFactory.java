/*
 * Builds the reporter's categorized report entries by reflection, using one of three constructor
 * layouts chosen by reporter version. from() picks a subclass once, and the base constructor loads
 * the entry class, whose package also depends on the version. createEntry then derives class and
 * method names from the test descriptors and calls the matching constructor, wrapping any failure
 * in IllegalStateException.
 */
package com.torronix.maven.testdistribution.extension.surefire;

import com.torronix.enterprise.common.versions.VersionComparisons;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.TestDescriptor;
import com.torronix.enterprise.version.VersionNumber;
import com.torronix.maven.extension.internal.dep.org.apache.commons.lang3.reflect.ConstructorUtils;
import com.torronix.nullability.Nullable;

import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;

public abstract class ReportEntryFactory {

    /**
     * Version ranges: 3.0.0-M6 and later get the run-mode layout, 3.0.0-M4 up to M6 the legacy
     * layout, anything older the default one. For example, 3.0.0-M5 gives LegacyEntryFactory with
     * the entry class from the api.report package.
     */
    public static ReportEntryFactory from(VersionNumber surefireVersion, ClassLoader classLoader) {
        try {
            if (VersionComparisons.isAtLeast(surefireVersion, SurefireVersions.V3_0_0_M6)) {
                return new RunModeEntryFactory(surefireVersion, classLoader);
            } else if (VersionComparisons.isAtLeast(surefireVersion, SurefireVersions.V3_0_0_M4)) {
                return new LegacyEntryFactory(surefireVersion, classLoader);
            } else {
                return new DefaultEntryFactory(surefireVersion, classLoader);
            }
        } catch (ReflectiveOperationException e) {
            // Only reflective failures are wrapped here; the IllegalStateException for a missing
            // NORMAL_RUN constant passes through unchanged.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Loaded once per factory and reused by every instantiate call.
     */
    final Class<?> categorizedReportEntryClass;

    ReportEntryFactory(VersionNumber surefireVersion, ClassLoader classLoader) throws ReflectiveOperationException {
        this.categorizedReportEntryClass = loadCategorizedReportEntryClass(surefireVersion, classLoader);
    }

    /**
     * Single entry point for callers; it catches every exception, checked or not, and rethrows it
     * as IllegalStateException.
     */
    public Object createEntry(TestDescriptor classInfo,
                              @Nullable TestDescriptor methodInfo,
                              String group,
                              @Nullable StacktraceWriter stackTraceWriter,
                              @Nullable Integer elapsed,
                              String message) {
        try {
            return instantiate(classInfo, methodInfo, group, stackTraceWriter, elapsed, message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each subclass supplies the argument list its entry constructor expects.
     */
    abstract Object instantiate(TestDescriptor classInfo,
                                @Nullable TestDescriptor methodInfo,
                                String group,
                                @Nullable StacktraceWriter stackTraceWriter,
                                @Nullable Integer elapsed,
                                String message) throws ReflectiveOperationException;

    private static Class<?> loadCategorizedReportEntryClass(VersionNumber surefireVersion, ClassLoader classLoader) throws ClassNotFoundException {
        // The package changed at 3.0.0-M5, so M4 still loads from the older package while M5 and
        // later load from api.report.
        if (VersionComparisons.isAtLeast(surefireVersion, SurefireVersions.V3_0_0_M5)) {
            return classLoader.loadClass("org.apache.maven.surefire.api.report.CategorizedReportEntry");
        } else {
            return classLoader.loadClass("org.apache.maven.surefire.report.CategorizedReportEntry");
        }
    }

    @Nullable
    private static String getClassDisplayName(TestDescriptor classInfo) {
        String classDisplayName = classInfo.getDisplayName();
        String classTechnicalName = classInfo.getTechnicalName();
        // Returns null when the display name adds nothing, e.g. technical and display both
        // "com.a.FooTest" gives null, while display "Foo tests" is kept.
        return Objects.equals(classTechnicalName, classDisplayName) ? null : classDisplayName;
    }

    @Nullable
    private static String getMethodName(@Nullable TestDescriptor methodInfo) {
        String methodName = methodInfo != null ? methodInfo.getTechnicalName() : null;
        // Strips only an empty parameter list: "shouldWork()" becomes "shouldWork", "check(int)"
        // stays as is, and a null descriptor gives null.
        if (methodName != null && methodName.endsWith("()")) {
            methodName = methodName.substring(0, methodName.length() - 2);
        }
        return methodName;
    }

    @Nullable
    private static String getMethodDisplayName(@Nullable TestDescriptor methodInfo, @Nullable String methodName) {
        String methodDisplayName = methodInfo != null ? methodInfo.getDisplayName() : null;
        // Compares with the already stripped name, so display "shouldWork" yields null while
        // display "shouldWork()" is kept.
        return Objects.equals(methodName, methodDisplayName) ? null : methodDisplayName;
    }

    /**
     * Layout for 3.0.0-M6 and later, whose entries also carry a run mode and a run id.
     */
    private static class RunModeEntryFactory extends ReportEntryFactory {

        /**
         * The NORMAL_RUN constant, looked up once so every entry reuses it.
         */
        private final Object normalRun;

        RunModeEntryFactory(VersionNumber surefireVersion, ClassLoader classLoader) throws ReflectiveOperationException {
            super(surefireVersion, classLoader);
            Class<?> runModeClass = classLoader.loadClass("org.apache.maven.surefire.api.report.RunMode");
            // Matches the constant by name because the enum type is only reachable through
            // reflection.
            normalRun = Arrays.stream(runModeClass.getEnumConstants())
                    .filter(enumConstant -> "NORMAL_RUN".equals(((Enum<?>) enumConstant).name()))
                    .findAny()
                    .orElseThrow(() -> new IllegalStateException("Could not find NORMAL_RUN run mode"));
        }

        @Override
        Object instantiate(TestDescriptor classInfo,
                           @Nullable TestDescriptor methodInfo,
                           String group,
                           @Nullable StacktraceWriter stackTraceWriter,
                           @Nullable Integer elapsed,
                           String message) throws ReflectiveOperationException {
            Object runMode = normalRun;
            // No run id is supplied, so a null Long is passed.
            Long testRunId = null;
            String className = classInfo.getTechnicalName();
            String classDisplayName = getClassDisplayName(classInfo);
            String methodName = getMethodName(methodInfo);
            String methodDisplayName = getMethodDisplayName(methodInfo, methodName);
            // The reporter gets the wrapped writer object, never the local handle.
            Object stackTraceWriterDelegate = stackTraceWriter == null ? null : stackTraceWriter.getDelegate();
            // Eleven arguments in constructor order, ending with an empty map.
            return ConstructorUtils.invokeConstructor(categorizedReportEntryClass,
                    runMode, testRunId, className, classDisplayName, methodName, methodDisplayName, group, stackTraceWriterDelegate, elapsed, message, Collections.emptyMap());
        }
    }

    /**
     * Layout for 3.0.0-M4 up to M6: the run-mode fields are absent, and the other nine arguments
     * are passed.
     */
    private static class LegacyEntryFactory extends ReportEntryFactory {

        LegacyEntryFactory(VersionNumber surefireVersion, ClassLoader classLoader) throws ReflectiveOperationException {
            super(surefireVersion, classLoader);
        }

        @Override
        Object instantiate(TestDescriptor classInfo,
                           @Nullable TestDescriptor methodInfo,
                           String group,
                           @Nullable StacktraceWriter stackTraceWriter,
                           @Nullable Integer elapsed,
                           String message) throws ReflectiveOperationException {
            String className = classInfo.getTechnicalName();
            String classDisplayName = getClassDisplayName(classInfo);
            String methodName = getMethodName(methodInfo);
            String methodDisplayName = getMethodDisplayName(methodInfo, methodName);
            Object stackTraceWriterDelegate = stackTraceWriter == null ? null : stackTraceWriter.getDelegate();
            // Same as the run-mode layout minus the first two arguments.
            return ConstructorUtils.invokeConstructor(categorizedReportEntryClass,
                    className, classDisplayName, methodName, methodDisplayName, group, stackTraceWriterDelegate, elapsed, message, Collections.emptyMap());
        }
    }

    /**
     * Layout for versions below 3.0.0-M4, whose entries take a single name instead of separate
     * names and display names.
     */
    private static class DefaultEntryFactory extends ReportEntryFactory {

        DefaultEntryFactory(VersionNumber surefireVersion, ClassLoader classLoader) throws ReflectiveOperationException {
            super(surefireVersion, classLoader);
        }

        @Override
        Object instantiate(TestDescriptor classInfo,
                           @Nullable TestDescriptor methodInfo,
                           String group,
                           @Nullable StacktraceWriter stackTraceWriter,
                           @Nullable Integer elapsed,
                           String message) throws ReflectiveOperationException {
            String className = classInfo.getTechnicalName();

            String methodName = getMethodName(methodInfo);
            // Without a method descriptor, the entry is named after the class itself.
            if (methodName == null) {
                methodName = classInfo.getTechnicalName();
            }
            // Parentheses become braces, e.g. "check(int)" becomes "check{int}"; a trailing "()"
            // was already removed by getMethodName.
            String name = methodName.replace('(', '{').replace(')', '}');
            Object stackTraceWriterDelegate = stackTraceWriter == null ? null : stackTraceWriter.getDelegate();
            // Six arguments: class name, combined name, group, writer delegate, elapsed time and
            // message.
            return ConstructorUtils.invokeConstructor(categorizedReportEntryClass, className, name, group, stackTraceWriterDelegate, elapsed, message);
        }
    }
}
