/*
 * Works out which test framework a Surefire mojo will run by driving the mojo reflectively. detect
 * first makes sure the mojo's cli field is populated, then asks the mojo to build its provider
 * list. If exactly one provider results, it is adapted to TestProviderInfo and its name is matched
 * against the provider class names listed on each constant. For a new enough Surefire, the
 * provider's classpath is also collected, minus Surefire's own artifacts. The outcome is packaged
 * in a TestFrameworkResult.
 */
package com.torronix.maven.common.testframework;

import com.torronix.enterprise.java.functional.Either;
import com.torronix.enterprise.version.core.model.VersionNumber;
import com.torronix.maven.common.testframework.surefire.TestProviderInfo;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableSet;
import com.torronix.maven.testdistribution.extension.SurefireSupport;
import com.torronix.proxy.ProxyAdapter;
import com.torronix.scan.plugin.internal.reflect.MethodInvoker;
import com.torronix.scan.plugin.internal.reflect.ReflectionUtil;

import java.io.File;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.plugin.MojoExecution;
import org.apache.maven.plugin.MojoExecutionException;

public enum TestFramework {

    /**
     * A constant may own several provider class names; JUnit 4 is matched by either the JUnit core
     * provider or the JUnit 4 provider.
     */
    JUNIT_4("org.apache.maven.surefire.junitcore.JUnitCoreProvider", "org.apache.maven.surefire.junit4.JUnit4Provider"),
    TEST_NG("org.apache.maven.surefire.testng.TestNGProvider"),
    JUNIT_PLATFORM("org.apache.maven.surefire.junitplatform.JUnitPlatformProvider");

    /**
     * Below this Surefire version the cli field is left untouched.
     */
    private static final VersionNumber MIN_SUREFIRE_VERSION = VersionNumber.parse("2.19");

    /**
     * Compared by equality against each artifact's groupId; artifacts with exactly this groupId
     * are dropped from the classpath.
     */
    private static final String PROVIDER_PACKAGE_PREFIX = "org.apache.maven.surefire";

    private final Set<String> providerClassNames;

    TestFramework(String... providerClassNames) {
        this.providerClassNames = ImmutableSet.copyOf(providerClassNames);
    }

    public static Optional<TestFrameworkResult> detect(Object surefireMojo, MojoExecution surefireExecution) {
        VersionNumber surefireVersion = VersionNumber.parse(surefireExecution.getVersion());
        // Runs before the providers are built, so they are created with the cli field already set.
        configureCliOptions(surefireMojo, surefireVersion);
        List<?> providers = createProviderList(surefireMojo);
        // Zero providers, or several, give an empty Optional, because no single provider
        // determines the framework.
        if (providers.size() == 1) {
            TestProviderInfo providerInfo = ProxyAdapter.adapt(providers.get(0), TestProviderInfo.class);
            // Left holds a known constant; Right holds the raw provider name.
            Either<TestFramework, String> testFramework = fromProviderInfo(providerInfo);
            // Older Surefire gets an empty set, and getProviderClasspath is not called; the
            // threshold comes from SurefireSupport.
            Set<Path> classpath = surefireVersion.isAtLeast(SurefireSupport.MIN_PROVIDER_CLASSPATH_VERSION) ? resolveClasspath(providerInfo) : Collections.emptySet();
            return Optional.of(new TestFrameworkResult(testFramework, classpath, providerInfo));
        } else {
            return Optional.empty();
        }
    }

    private static void configureCliOptions(Object surefireMojo, VersionNumber surefireVersion) {
        if (surefireVersion.isAtLeast(MIN_SUREFIRE_VERSION)) {
            // Initialise the mojo's cli field from commandLineOptions() when it has not been set
            if (ReflectionUtil.fieldGetter(surefireMojo.getClass(), "cli", List.class).get(surefireMojo) == null) {
                List<?> commandLineOptions = (List<?>) ReflectionUtil.requiredMethod(surefireMojo.getClass(), "commandLineOptions", List.class).invoke(surefireMojo);
                ReflectionUtil.fieldSetter(surefireMojo.getClass(), "cli", List.class).set(surefireMojo, commandLineOptions);
            }
        }
    }

    private static List<?> createProviderList(Object surefireMojo) {
        // A null result means the mojo has no argument-less createProviders, which sends the code
        // to the fallback below.
        MethodInvoker createProviders = ReflectionUtil.findMethod(surefireMojo.getClass(), "createProviders", List.class);
        if (createProviders != null) {
            return (List<?>) createProviders.invoke(surefireMojo);
        }
        // No argument-less createProviders(): use the variant taking the generated test classpath
        MethodInvoker generateTestClasspath = ReflectionUtil.requiredMethod(surefireMojo.getClass(), "generateTestClasspath", Object.class);
        Object testClasspath = generateTestClasspath.invoke(surefireMojo);
        // The overload is looked up using the runtime class of the generated classpath object as
        // its parameter type.
        MethodInvoker createProvidersWithClasspath = ReflectionUtil.requiredMethod(surefireMojo.getClass(), "createProviders", List.class, testClasspath.getClass());
        return (List<?>) createProvidersWithClasspath.invoke(surefireMojo, testClasspath);
    }

    private static Set<Path> resolveClasspath(TestProviderInfo provider) {
        try {
            // The returned set is immutable and drops duplicate paths.
            return provider.getProviderClasspath()
                    .stream()
                    .filter(artifact -> !PROVIDER_PACKAGE_PREFIX.equals(artifact.getGroupId()))
                    .map(Artifact::getFile)
                    .map(File::toPath)
                    .collect(ImmutableSet.toImmutableSet());
        } catch (MojoExecutionException e) {
            // MojoExecutionException is checked, so it is rethrown wrapped in an unchecked
            // exception.
            throw new RuntimeException(e);
        }
    }

    private static Either<TestFramework, String> fromProviderInfo(TestProviderInfo provider) {
        String providerName = provider.getProviderName();
        // Constants are scanned in declaration order and the first one listing the name wins; for
        // example, a custom provider class matches no constant and becomes Either.right of its
        // name.
        return Stream.of(TestFramework.values())
                .filter(m -> m.providerClassNames.contains(providerName))
                .findFirst()
                .<Either<TestFramework, String>>map(Either::left)
                .orElseGet(() -> Either.right(providerName));
    }

}
