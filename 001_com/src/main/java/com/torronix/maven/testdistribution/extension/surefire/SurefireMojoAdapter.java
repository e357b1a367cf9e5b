/*
 * Typed view of a test-running mojo, through which its settings, classpath, reports and summary
 * handling are reached. Default methods supply the mojo's class loader and fall back when a getter
 * throws IllegalStateException: engine lists fall back to null and excluded environment variables
 * to an empty array.
 */
package com.torronix.maven.testdistribution.extension.surefire;

import com.torronix.delegation.DelegatingProxies;

import java.io.File;
import java.util.Map;
import java.util.Properties;

import org.apache.maven.plugin.Mojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;

public interface SurefireMojoAdapter extends DelegatingProxies.Delegating<Mojo> {

    /**
     * Loader that defined the mojo's class, not the loader of this interface.
     */
    default ClassLoader getClassLoader() {
        return getDelegate().getClass().getClassLoader();
    }

    Map<String, String> getEnvironmentVariables();
    File getWorkingDirectory();

    File getMainBuildPath();
    File getTestClassesDirectory();
    File getReportsDirectory();

    ConsoleLogger getConsoleLogger();

    String getConfigChecksum();

    StartupReportConfiguration getStartupReportConfiguration(String pluginName, boolean isTestNgPresent);

    Boolean getFailIfNoSpecifiedTests();
    Boolean getFailIfNoTests();

    boolean isSpecificTestSpecified();
    Object getSpecificTests();

    String getPluginName();
    /**
     * Receives the result of close on the reporter factory together with the first fork failure.
     */
    void handleSummary(RunResult summary, Exception firstForkException) throws MojoExecutionException, MojoFailureException;

    ScannedTestClasses scanForTestClasses() throws MojoFailureException;

    String getGroups();
    String getExcludedGroups();
    default String[] calculateIncludeJUnit5Engines() {
        // An IllegalStateException from the getter gives null instead of failing the run.
        try {
            return getIncludeJUnit5Engines();
        } catch (IllegalStateException ignored) {
            return null;
        }
    }
    String[] getIncludeJUnit5Engines();
    default String[] calculateExcludeJUnit5Engines() {
        // Same fallback as the include list: null when the getter throws IllegalStateException.
        try {
            return getExcludeJUnit5Engines();
        } catch (IllegalStateException ignored) {
            return null;
        }
    }
    String[] getExcludeJUnit5Engines();

    Properties getProperties();

    EffectiveJvm getEffectiveJvm() throws MojoFailureException;

    TestClasspath generateTestClasspath();

    String getArgLine();
    String getDebugForkedProcess();
    String getEffectiveDebugForkedProcess();
    boolean effectiveIsEnableAssertions();

    Map<String, String> setupProperties();

    int getRerunFailingTestsCount();

    int getEffectiveForkCount();

    boolean isReuseForks();

    boolean isTrimStackTrace();

    String getParallel();

    boolean useModulePath();

    default String[] calculateExcludedEnvironmentVariables() {
        // Falls back to an empty array, never null, so callers can iterate without a check.
        try {
            return getExcludedEnvironmentVariables();
        } catch (IllegalStateException ignored) {
            return new String[0];
        }
    }

    String[] getExcludedEnvironmentVariables();
}
