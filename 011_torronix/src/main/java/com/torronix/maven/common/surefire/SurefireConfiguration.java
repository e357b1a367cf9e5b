/*
 * Wraps a Surefire configuration object, reached through getDelegate, behind typed accessors for
 * paths, reporting, test selection, JVM and classpath settings. Most members are abstract. The
 * defaults marked NotDelegated compute their result here from the wrapped object: its class
 * loader, a reflective read of its toolchain field, or a version check that picks a
 * generateTestClasspath overload. The other defaults return null or an empty array.
 */
package com.torronix.maven.common.surefire;

import java.io.File;
import java.util.Map;
import java.util.Properties;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.toolchain.Toolchain;

import com.torronix.scan.plugin.internal.reflect.Reflection;

public interface SurefireConfiguration extends com.torronix.bridge.delegate.Delegating<Object> {

    // Class loader of the wrapped configuration object.
    default @com.torronix.bridge.NotDelegated ClassLoader getClassLoader() {
        // Uses the wrapped object's runtime class, so this is the loader that defined that object,
        // not this interface.
        return getDelegate().getClass().getClassLoader();
    }

    Map<String, String> getEnvironmentVariables();

    File getWorkingDirectory();

    File getMainBuildPath();

    /**
     * Null here means no separate test classes directory unless an implementation overrides it.
     */
    default File getTestClassesDirectory() {
        return null;
    }

    File getReportsDirectory();

    ConsoleLogger getConsoleLogger();

    String getConfigChecksum();

    StartupReportConfiguration getStartupReportConfiguration(String pluginAbbreviation, boolean isForking, Reporter reporter);

    StartupReportConfiguration getStartupReportConfiguration(boolean isForking, Reporter reporter);

    StartupReportConfiguration getStartupReportConfiguration(String pluginAbbreviation, boolean isForking);

    StartupReportConfiguration getStartupReportConfiguration(boolean isForking, Reporter reporter, ReportOutput possibleReportOutput);

    Boolean getFailIfNoSpecifiedTests();

    Boolean getFailIfNoTests();

    /**
     * The getter returns a boxed Boolean that can be null, while this setter takes a primitive.
     */
    void setFailIfNoTests(boolean failIfNoTests);

    boolean isSpecificTestSpecified();

    Object getSpecificTests();

    String getPluginName();

    void handleSummary(RunResult summary, Exception firstForkException) throws MojoExecutionException, MojoFailureException;

    TestClassSet scanForTestClasses() throws MojoFailureException;

    String getGroups();

    String getExcludedGroups();

    // junit5 only
    default String[] getIncludeJUnit5Engines() {
        return null;
    }
    // junit5 only
    default String[] getExcludeJUnit5Engines() {
        return null;
    }

    Properties getProperties();

    void setProperties(Properties properties);

    Jvm getEffectiveJvm() throws MojoFailureException;

    TestClasspath generateTestClasspath();

    TestClasspath generateTestClasspath(Object filters);

    /**
     * From the ARTIFACT_FILTERS_PARAMETER version upward, the filters overload is called with an
     * empty filters array. Any older version goes to the no-argument overload instead.
     */
    default @com.torronix.bridge.NotDelegated TestClasspath generateTestClasspathForVersion(com.torronix.enterprise.version.maven.surefire.SurefireVersion surefireVersion) {
        if (surefireVersion.getVersion().isAtLeast(com.torronix.enterprise.version.maven.surefire.SurefireVersions.ARTIFACT_FILTERS_PARAMETER)) {
            return generateTestClasspath(SurefireUtils.emptyArtifactFiltersArray());
        }
        return generateTestClasspath();
    }

    String getArgLine();

    String getEffectiveDebugForkedProcess();

    boolean effectiveIsEnableAssertions();

    Map<String, String> setupProperties();

    int getRerunFailingTestsCount();

    int getEffectiveForkCount();

    boolean isReuseForks();

    boolean isTrimStackTrace();

    String getParallel();

    boolean useModulePath();

    /**
     * Unlike the other array defaults, this returns an empty array rather than null, so callers
     * can loop over it without a null check.
     */
    default String[] getExcludedEnvironmentVariables() {
        return new String[0];
    }

    String getJvm();

    TestNgArtifact getTestNgArtifact();

    String[] getAdditionalClasspathElements();

    void setAdditionalClasspathElements(String[] additionalClasspathElements);

    Map<String, String> getSystemPropertyVariables();

    void setSystemPropertyVariables(Map<String, String> systemPropertyVariables);

    String getRunOrder();

    File getStatisticsFile();

    Long getRunOrderRandomSeed();

    default @com.torronix.bridge.NotDelegated Toolchain getToolchain() {
        Object configuration = getDelegate();
        // Looks up a field named toolchain of type Toolchain on the wrapped object's class, reads
        // it from that object and casts the value.
        return (Toolchain) Reflection.findField(configuration.getClass(), "toolchain", Toolchain.class).get(configuration);
    }

    default String[] getDependenciesToScan() {
        // Null stands for no dependency list to scan unless an implementation overrides it.
        return null;
    }

    /**
     * Wraps a TestNG artifact object and exposes only its version string.
     */
    interface TestNgArtifact extends com.torronix.bridge.delegate.Delegating<Object> {
        String getVersion();
    }
}
