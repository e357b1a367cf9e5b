/*
 * Proxy view over a test mojo. Its abstract methods read the mojo's configuration: directories,
 * environment, JVM, classpath, fork settings and test selection. handleSummary reports a RunResult
 * back to the mojo. getClassLoader gives the loader of the mojo's class, from which classes
 * visible to the mojo can be loaded.
 */
package com.torronix.maven.testdistribution.extension.surefire;

import com.torronix.reflect.DelegateProxy;
import com.torronix.reflect.NotDelegated;

import java.io.File;
import java.util.Map;
import java.util.Properties;

import org.apache.maven.plugin.Mojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;

/**
 * Represents a test mojo.
 *
 */
public interface TestMojoConfig extends DelegateProxy.Wrapper<Mojo> {

    /**
     * Computed here from the runtime class of the wrapped mojo.
     */
    @NotDelegated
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

    /**
     * Takes the Surefire version identifier and whether a custom XSD schema location is supported,
     * and returns the wrapped configuration that ReporterFactory.init unwraps.
     */
    StartupReportConfiguration getStartupReportConfiguration(String surefireVersionIdentifier, boolean customXsdSchemaLocationSupported);

    Boolean getFailIfNoSpecifiedTests();

    Boolean getFailIfNoTests();

    boolean isSpecificTestSpecified();

    Object getSpecificTests();

    String getPluginName();

    void handleSummary(RunResult summary, Exception failure) throws MojoExecutionException, MojoFailureException;

    ScanResult scanForTestClasses() throws MojoFailureException;

    String getGroups();

    String getExcludedGroups();

    /**
     * The default returns null, so callers must handle a null engine list as well as an empty one.
     */
    default String[] getIncludeJUnit5Engines() {
        return null;
    }

    default String[] getExcludeJUnit5Engines() {
        return null;
    }

    Properties getProperties();

    ForkedJvm getEffectiveJvm() throws MojoFailureException;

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

    /**
     * Unlike the engine lists, this default returns an empty array rather than null.
     */
    default String[] getExcludedEnvironmentVariables() {
        return new String[0];
    }

}
