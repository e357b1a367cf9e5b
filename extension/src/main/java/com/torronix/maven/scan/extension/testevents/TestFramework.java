/*
 * Maps Surefire provider class names to the listener class that TestCapturer adds to the listener
 * property for each test framework.
 */
package com.torronix.maven.scan.extension.testevents;

import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableSet;

enum TestFramework {
    JUNIT_4(ImmutableSet.of(
        "org.apache.maven.surefire.junitcore.JUnitCoreProvider",
        "org.apache.maven.surefire.junit4.JUnit4Provider"
    ), "com.torronix.maven.scan.extension.test.listener.junit4.Junit4TestListener"),
    TEST_NG(ImmutableSet.of(
        "org.apache.maven.surefire.testng.TestNGProvider"
    ), "com.torronix.maven.scan.extension.test.listener.testng.TestNGTestListener"),
    JUNIT_PLATFORM(ImmutableSet.of(
        "org.apache.maven.surefire.junitplatform.JUnitPlatformProvider"
    ), "com.torronix.maven.scan.extension.test.listener.junitplatform.JUnitPlatformTestListener"),
    /**
     * Has no provider names, so detectTestFramework only reaches it as the fallback, and its null
     * listener makes hasListener return false.
     */
    UNSUPPORTED(ImmutableSet.of(), null)
    ;

    final ImmutableSet<String> providerClassNames;
    final String listenerClassName;

    TestFramework(ImmutableSet<String> providerClassNames, String listenerClassName) {
        this.providerClassNames = providerClassNames;
        this.listenerClassName = listenerClassName;
    }

    boolean hasListener() {
        return listenerClassName != null;
    }
}
