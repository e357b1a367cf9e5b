/*
 * Maps the test provider a Surefire-style mojo would run to one of three known test frameworks,
 * working entirely through reflection on the mojo object. detectProviderType first makes sure the
 * mojo's 'cli' list is filled on plugin versions 2.19 and later, then asks the mojo for its
 * providers. Only when exactly one provider comes back does it read that provider's name and look
 * it up in the class-name sets of the constants. Zero or several providers yield an empty result
 * rather than a guess.
 */
package com.torronix.maven.common.surefire;

import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableSet;
import com.torronix.enterprise.version.Version;
import com.torronix.scan.plugin.internal.reflection.MethodInvoker;
import com.torronix.scan.plugin.internal.reflection.ReflectionUtils;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.maven.plugin.Mojo;
import org.apache.maven.plugin.MojoExecution;

public enum SurefireProviderType {

    /**
     * JUNIT_4 covers two provider class names, so either the JUnit core provider or the plain
     * JUnit 4 provider maps to this constant.
     */
    JUNIT_4("org.apache.maven.surefire.junitcore.JUnitCoreProvider", "org.apache.maven.surefire.junit4.JUnit4Provider"),
    TEST_NG("org.apache.maven.surefire.testng.TestNGProvider"),
    JUNIT_PLATFORM("org.apache.maven.surefire.junitplatform.JUnitPlatformProvider");

    /**
     * Fully qualified provider class names that identify this constant, held in an immutable set
     * so the lookup data cannot change after construction.
     */
    private final Set<String> providerClassNames;

    SurefireProviderType(String... providerClassNames) {
        this.providerClassNames = ImmutableSet.copyOf(providerClassNames);
    }

    public static Optional<SurefireProviderType> detectProviderType(Mojo mojo, MojoExecution mojoExecution) {
        // Runs before provider creation so that the mojo's 'cli' field is already set when
        // createProviders is invoked.
        ensureCliOptions(mojo, mojoExecution);
        List<?> providers = getProviders(mojo);
        // An empty provider list and a list of two or more both fall to the empty branch, so a run
        // with several providers is not classified.
        if (providers.size() == 1) {
            return findByProviderClass(providers.get(0));
        } else {
            return Optional.empty();
        }
    }

    private static void ensureCliOptions(Mojo mojo, MojoExecution mojoExecution) {
        Version pluginVersion = Version.parse(mojoExecution.getVersion());
        // Older versions skip the check: 2.18.1 leaves 'cli' untouched, while 2.19 or 3.0.0 go on
        // to the null test.
        if (pluginVersion.isAtLeast(Version.parse("2.19"))) {
            // when 'cli' is not set, initialize it from the command line options
            if (ReflectionUtils.getter(mojo.getClass(), "cli", List.class).get(mojo) == null) {
                // Only a null 'cli' is replaced, so a value the mojo already holds is kept; the
                // replacement is whatever the mojo's own commandLineOptions method returns.
                ReflectionUtils.setter(mojo.getClass(), "cli", List.class)
                    .set(mojo, ReflectionUtils.method(mojo.getClass(), "commandLineOptions", List.class)
                        .invoke(mojo));
            }
        }
    }

    private static List<?> getProviders(Mojo mojo) {
        // use by preference a 'createProviders' method without parameters
        MethodInvoker<List> providersMethodInvoker = ReflectionUtils.optionalMethod(mojo.getClass(), "createProviders", List.class);
        // A null invoker means this mojo class has no parameterless createProviders, so the
        // variant that takes the test classpath is used instead.
        if (providersMethodInvoker != null) {
            return providersMethodInvoker.invoke(mojo);
        }

        // The runtime class of the returned classpath object becomes the parameter type for the
        // one-argument createProviders lookup, so the lookup matches the type
        // generateTestClasspath actually returns.
        Object testClasspath = ReflectionUtils.method(mojo.getClass(), "generateTestClasspath", Object.class)
            .invoke(mojo);

        // otherwise use the 'createProviders' method taking the test classpath
        return ReflectionUtils.method(mojo.getClass(), "createProviders", List.class, testClasspath.getClass())
            .invoke(mojo, testClasspath);
    }

    private static Optional<SurefireProviderType> findByProviderClass(Object provider) {
        // Reads the provider's getProviderName result and returns the first constant whose name
        // set contains it; an unrecognised name gives an empty Optional.
        String providerClassName = ReflectionUtils.method(provider.getClass(), "getProviderName", String.class)
            .invoke(provider);
        return Stream.of(SurefireProviderType.values())
            .filter(it -> it.providerClassNames.contains(providerClassName))
            .findFirst();
    }

}
