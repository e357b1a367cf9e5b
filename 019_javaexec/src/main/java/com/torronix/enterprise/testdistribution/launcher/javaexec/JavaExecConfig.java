/*
 * Immutable value holding the settings for launching a forked Java process: the executable,
 * working directory, runtime classpath, module path, JVM arguments, environment overrides and
 * exclusions, a session-id placeholder, a shutdown timeout and an optional parent temporary
 * directory. Instances come from `create`, which hands every setting to the Immutables-generated
 * factory. `withJvmArgs` derives a copy with new arguments. `isDebugging` scans those arguments
 * with `isDebugArg`.
 */
package com.torronix.enterprise.testdistribution.launcher.javaexec;

import com.torronix.nullability.Nullable;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.immutables.value.Value;

@Value.Immutable
public interface JavaExecConfig extends com.torronix.enterprise.testdistribution.worker.obfuscated.process.ProcessSpec {

    /**
     * Arguments are passed positionally to the generated `of` factory, so their order must stay in
     * step with it; only `parentTemporaryDirectory` may be null.
     */
    static JavaExecConfig create(
        JavaExecutable executable,
        Path workingDirectory,
        Classpath runtimeClasspath,
        Classpath modulePath,
        Collection<String> jvmArgs,
        Map<String, String> explicitlyConfiguredEnvironmentVariables,
        Set<String> excludedEnvironmentVariableKeys,
        String sessionIdPlaceholder,
        Duration forkedVMShutdownTimeout,
        @Nullable Path parentTemporaryDirectory
    ) {
        return ImmutableJavaExecConfig.of(
            executable,
            workingDirectory,
            runtimeClasspath,
            modulePath,
            jvmArgs,
            explicitlyConfiguredEnvironmentVariables,
            excludedEnvironmentVariableKeys,
            sessionIdPlaceholder,
            forkedVMShutdownTimeout,
            parentTemporaryDirectory
        );
    }

    JavaExecutable getExecutable();

    @Override
    Path getWorkingDirectory();

    Classpath getRuntimeClasspath();

    Classpath getModulePath();

    List<String> getJvmArgs();

    @Override
    Map<String, String> getExplicitlyConfiguredEnvironmentVariables();

    @Override
    Set<String> getExcludedEnvironmentVariableKeys();

    String getSessionIdPlaceholder();

    Duration getForkedVMShutdownTimeout();

    @Nullable
    Path getParentTemporaryDirectory();

    /**
     * Yields false for an empty argument list; one matching entry anywhere is enough.
     */
    default boolean isDebugging() {
        return getJvmArgs()
            .stream()
            .anyMatch(JavaExecConfig::isDebugArg);
    }

    /**
     * Comparison uses List.equals, so order counts: ["-ea","-Xmx1g"] versus ["-Xmx1g","-ea"]
     * builds a new instance, while an equal list returns this unchanged.
     */
    default JavaExecConfig withJvmArgs(List<String> jvmArgs) {
        if (this.getJvmArgs().equals(jvmArgs)) {
            return this;
        }

        return create(
            getExecutable(),
            getWorkingDirectory(),
            getRuntimeClasspath(),
            getModulePath(),
            jvmArgs,
            getExplicitlyConfiguredEnvironmentVariables(),
            getExcludedEnvironmentVariableKeys(),
            getSessionIdPlaceholder(),
            getForkedVMShutdownTimeout(),
            getParentTemporaryDirectory()
        );
    }

    /**
     * Case-sensitive check of three JDWP forms: a "-agentlib:jdwp=" prefix, exactly "-Xdebug", or
     * a "-Xrunjdwp:" prefix; "-agentlib:jdwp" without "=" does not match.
     */
    static boolean isDebugArg(String arg) {
        return arg.startsWith("-agentlib:jdwp=")
            || arg.equals("-Xdebug")
            || arg.startsWith("-Xrunjdwp:");
    }

}
