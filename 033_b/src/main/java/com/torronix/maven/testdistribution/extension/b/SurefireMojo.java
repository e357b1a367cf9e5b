package com.torronix.maven.testdistribution.extension.b;

import java.io.File;
import java.util.Map;
import java.util.Properties;

import org.apache.maven.plugin.Mojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;

public interface SurefireMojo extends com.torronix.e.h.a<Mojo> {

    @com.torronix.e.b
    default ClassLoader getClassLoader() {
        // This is the loader that defined the class of a()'s result, not the extension's own
        // loader.
        return a().getClass().getClassLoader();
    }

    Map<String, String> getEnvironmentVariables();

    File getWorkingDirectory();

    File getMainBuildPath();

    File getTestClassesDirectory();

    File getReportsDirectory();

    b getConsoleLogger();

    String getConfigChecksum();

    i getStartupReportConfiguration(String configChecksum, boolean trimStackTrace);

    /**
     * @return the value of the parameter, see setter for underlying field in the plugin itself.
     */
    Boolean getFailIfNoSpecifiedTests();

    /**
     * @return the value of the parameter, see setter for underlying field in the plugin itself.
     */
    Boolean getFailIfNoTests();

    /**
     * @param value the value of the parameter, see setter for underlying field in the plugin itself.
     */
    void setFailIfNoTests(boolean value);

    boolean isSpecificTestSpecified();

    Object getSpecificTests();

    String getPluginName();

    void handleSummary(h summary, Exception e) throws MojoExecutionException, MojoFailureException;

    d scanForTestClasses() throws MojoFailureException;

    String getGroups();

    String getExcludedGroups();

    /**
     * Callers must handle null here and in getExcludeJUnit5Engines.
     */
    default String[] getIncludeJUnit5Engines() {
        return null; // default to null
    }

    default String[] getExcludeJUnit5Engines() {
        return null; // default to null
    }

    Properties getProperties();

    f getEffectiveJvm() throws MojoFailureException;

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

    /**
     * Interrogates the Surefire plugin to determine whether a module path should be used.
     */
    boolean useModulePath();

    /**
     * Environment variables that must not be set.
     */
    default String[] getExcludedEnvironmentVariables() {
        // A new empty array is returned on each call, so callers can change the result without
        // affecting later calls.
        return new String[0];
    }
}
