/*
 * Builds Surefire CategorizedReportEntry objects by reflection, so the same code works with
 * whichever Surefire release the given class loader supplies. The from method picks one of three
 * subclasses by checking the version against the 3.0.0-M6 and 3.0.0-M4 thresholds. Each subclass
 * loads the entry class in the base constructor, resolves the constructor signature that release
 * exposes, and in instantiate maps the class and method info into that signature's argument order.
 * createEntry is the public entry point and turns every failure into IllegalStateException. Shared
 * static helpers derive names, returning null where a display name adds nothing over the technical
 * name.
 */
package com.torronix.maven.testdistribution.extension.b;

import com.torronix.enterprise.testdistribution.launcher.protocol.message.ax;
import com.torronix.maven.extension.internal.dep.org.apache.commons.lang3.reflect.ConstructorUtils;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

public abstract class ReportEntryFactory {

    /**
     * Assigned only in the base constructor, which runs before any subclass body, so subclass
     * constructors can already look up constructors on it.
     */
    final Class<?> categorizedReportEntryClass;

    public static ReportEntryFactory from(SurefireVersion surefireVersion, ClassLoader classLoader) {
        try {
            // Thresholds are tested from M6 down to M4, so a version passing the first check never
            // reaches the second; anything failing both gets the legacy factory.
            if (com.torronix.enterprise.b.e.a.b(surefireVersion, SurefireVersions.V3_0_0_M6)) {
                return new RunModeEntryFactory(surefireVersion, classLoader);
            }
            if (com.torronix.enterprise.b.e.a.b(surefireVersion, SurefireVersions.V3_0_0_M4)) {
                return new M4EntryFactory(surefireVersion, classLoader);
            }
            return new LegacyEntryFactory(surefireVersion, classLoader);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Subclasses must call this first, and the class loader passed here must be one that can see
     * Surefire's classes.
     */
    ReportEntryFactory(SurefireVersion surefireVersion, ClassLoader classLoader) throws ReflectiveOperationException {
        this.categorizedReportEntryClass = loadCategorizedReportEntryClass(surefireVersion, classLoader);
    }

    public Object createEntry(ax classInfo, @com.torronix.c.b ax methodInfo, @com.torronix.c.b String group, @com.torronix.c.b e stackTraceWriter, @com.torronix.c.b Integer elapsed, String message) {
        try {
            // Catches every exception, including checked reflection errors and an
            // InvocationTargetException wrapping a failure inside the Surefire constructor, and
            // rethrows it as IllegalStateException.
            return instantiate(classInfo, methodInfo, group, stackTraceWriter, elapsed, message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    abstract Object instantiate(ax classInfo, @com.torronix.c.b ax methodInfo, @com.torronix.c.b String group, @com.torronix.c.b e stackTraceWriter, @com.torronix.c.b Integer elapsed, String message) throws ReflectiveOperationException;

    /**
     * A ClassNotFoundException is not handled here; it propagates to from, which wraps it.
     */
    private static Class<?> loadCategorizedReportEntryClass(SurefireVersion surefireVersion, ClassLoader classLoader) throws ClassNotFoundException {
        if (com.torronix.enterprise.b.e.a.b(surefireVersion, SurefireVersions.V3_0_0_M5)) { // became org.apache.maven.surefire.api.report.CategorizedReportEntry in 3.0.0-M5
            return classLoader.loadClass("org.apache.maven.surefire.api.report.CategorizedReportEntry");
        } else { // Before M5 it was in org.apache.maven.surefire.report
            return classLoader.loadClass("org.apache.maven.surefire.report.CategorizedReportEntry");
        }
    }

    @com.torronix.c.b
    private static String getClassDisplayName(ax classInfo) {
        String classDisplayName = classInfo.getDisplayName();
        // Example: technical "com.x.FooTest" with display "com.x.FooTest" yields null, while
        // display "Foo tests" is returned as is.
        return Objects.equals(classInfo.getTechnicalName(), classDisplayName) ? null : classDisplayName;
    }

    @com.torronix.c.b
    private static String getMethodName(@com.torronix.c.b ax methodInfo) {
        // A null methodInfo, meaning a class-level entry, yields null.
        String methodName = methodInfo != null ? methodInfo.getTechnicalName() : null;
        // truncate trailing "()" from methodName
        if (methodName != null && methodName.endsWith("()")) {
            methodName = methodName.substring(0, methodName.length() - 2);
        }
        return methodName;
    }

    @com.torronix.c.b
    private static String getMethodDisplayName(@com.torronix.c.b ax methodInfo, @com.torronix.c.b String methodName) {
        String methodDisplayName = methodInfo != null ? methodInfo.getDisplayName() : null;
        // Compared against the already stripped name, so technical "shouldWork()" with display
        // "shouldWork" gives null.
        return Objects.equals(methodName, methodDisplayName) ? null : methodDisplayName;
    }


    private static class RunModeEntryFactory extends ReportEntryFactory {

        final Constructor<?> categorizedReportEntryConstructor;
        /**
         * Holds the NORMAL_RUN constant, resolved once per factory and passed into every entry.
         */
        private final Object normalRun;

        RunModeEntryFactory(SurefireVersion surefireVersion, ClassLoader classLoader) throws ReflectiveOperationException {
            super(surefireVersion, classLoader);
            // RunMode is loaded by name from the given loader, like every Surefire type in this
            // class.
            Class<?> runModeClass = classLoader.loadClass("org.apache.maven.surefire.api.report.RunMode");
            // A null parameter type lets ConstructorUtils accept any non-primitive type in that
            // slot, so the stack-trace-writer type never has to be loaded; the lookup yields null
            // if nothing matches.
            categorizedReportEntryConstructor = ConstructorUtils.getMatchingAccessibleConstructor(
                categorizedReportEntryClass,
                runModeClass,
                Long.class,  // testRunId
                String.class,  // internalClassName
                String.class,  // sourceName
                String.class,  // internalMethodName
                String.class,  // methodName
                String.class,  // group
                null,          // stackTraceWriter
                Integer.class,  // elapsed
                String.class,  // message
                Map.class);    // testProps
            // The constant is found by enum name because the enum type is known only reflectively;
            // if it is absent, the IllegalStateException escapes from as is.
            this.normalRun = Arrays.stream(runModeClass.getEnumConstants())
                .filter(runMode -> "NORMAL_RUN".equals(((Enum<?>) runMode).name()))
                .findAny()
                .orElseThrow(() -> new IllegalStateException("Could not find NORMAL_RUN run mode"));
        }

        @Override
        Object instantiate(ax classInfo, @com.torronix.c.b ax methodInfo, @com.torronix.c.b String group, @com.torronix.c.b e stackTraceWriter, @com.torronix.c.b Integer elapsed, String message) throws ReflectiveOperationException {
            Object runId = normalRun;
            Long forkNumber = null;
            String testRunId = classInfo.getTechnicalName();
            String className = getClassDisplayName(classInfo);
            String methodName = getMethodName(methodInfo);
            String methodDisplayName = getMethodDisplayName(methodInfo, methodName);
            // The slot gets null when no writer is given; otherwise it gets the result of a() on
            // the writer.
            Object stackTrace = stackTraceWriter == null ? null : stackTraceWriter.a();

            // The arguments fill the resolved constructor by position: the run mode, null for the
            // Long slot, the class technical name, the class display name or null, the stripped
            // method name, the differing method display name or null, the group, the stack trace,
            // the elapsed value, the message and an empty property map.
            return categorizedReportEntryConstructor.newInstance(
                runId,
                forkNumber,
                testRunId,
                className,
                methodName,
                methodDisplayName,
                group,
                stackTrace,
                elapsed,
                message,
                Collections.emptyMap());
        }
    }


    private static class M4EntryFactory extends ReportEntryFactory {

        final Constructor<?> categorizedReportEntryConstructor;

        M4EntryFactory(SurefireVersion surefireVersion, ClassLoader classLoader) throws ReflectiveOperationException {
            super(surefireVersion, classLoader);
            // noinspection JavaReflectionMemberAccess
            categorizedReportEntryConstructor = ConstructorUtils.getMatchingAccessibleConstructor(
                categorizedReportEntryClass,
                String.class,  // internalClassName
                String.class,  // sourceName
                String.class,  // internalMethodName
                String.class,  // methodName
                String.class,  // group
                null,          // stackTraceWriter
                Integer.class,  // elapsed
                String.class,  // message
                Map.class);    // testProps
        }

        @Override
        Object instantiate(ax classInfo, @com.torronix.c.b ax methodInfo, @com.torronix.c.b String group, @com.torronix.c.b e stackTraceWriter, @com.torronix.c.b Integer elapsed, String message) throws ReflectiveOperationException {
            String testRunId = classInfo.getTechnicalName();
            String className = getClassDisplayName(classInfo);
            String methodName = getMethodName(methodInfo);
            String methodDisplayName = getMethodDisplayName(methodInfo, methodName);
            Object stackTrace = stackTraceWriter == null ? null : stackTraceWriter.a();

            // The same order as the M6 factory minus the leading run-mode and Long slots, with an
            // empty map for the test properties.
            return categorizedReportEntryConstructor.newInstance(
                testRunId,
                className,
                methodName,
                methodDisplayName,
                group,
                stackTrace,
                elapsed,
                message,
                Collections.emptyMap());
        }
    }


    private static class LegacyEntryFactory extends ReportEntryFactory {

        final Constructor<?> categorizedReportEntryConstructor;

        LegacyEntryFactory(SurefireVersion surefireVersion, ClassLoader classLoader) throws ReflectiveOperationException {
            super(surefireVersion, classLoader);
            // noinspection JavaReflectionMemberAccess
            categorizedReportEntryConstructor = ConstructorUtils.getMatchingAccessibleConstructor(
                categorizedReportEntryClass,
                String.class,  // internalClassName
                String.class,  // methodName
                String.class,  // group
                null,          // stackTraceWriter
                Integer.class,  // elapsed
                String.class);   // message
        }

        @Override
        Object instantiate(ax classInfo, @com.torronix.c.b ax methodInfo, @com.torronix.c.b String group, @com.torronix.c.b e stackTraceWriter, @com.torronix.c.b Integer elapsed, String message) throws ReflectiveOperationException {
            String testRunId = classInfo.getTechnicalName();
            String qualifiedMethodName = getMethodName(methodInfo);
            // Class-level entries, where methodInfo is null, reuse the class technical name, e.g.
            // "com.x.FooTest".
            String methodName = qualifiedMethodName != null ? qualifiedMethodName : classInfo.getTechnicalName();
            // Example: "check(int)" becomes "check{int}"; a name already stripped of "()" passes
            // through unchanged.
            methodName = methodName.replace('(', '{').replace(')', '}');
            Object stackTrace = stackTraceWriter == null ? null : stackTraceWriter.a();

            return categorizedReportEntryConstructor.newInstance(
                testRunId,
                methodName,
                group,
                stackTrace,
                elapsed,
                message);
        }
    }

}
