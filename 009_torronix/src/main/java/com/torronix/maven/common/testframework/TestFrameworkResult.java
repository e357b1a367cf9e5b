/*
 * Immutable result of TestFramework.detect. It pairs the detected framework, or the raw provider
 * name, with the provider classpath and the adapted provider info. Only same-package code can
 * construct it.
 */
package com.torronix.maven.common.testframework;

import com.torronix.enterprise.java.functional.Either;
import com.torronix.maven.common.testframework.surefire.TestProviderInfo;

import java.nio.file.Path;
import java.util.Set;

public final class TestFrameworkResult {

    /**
     * Left holds a known TestFramework; Right holds the provider name when no constant lists it.
     */
    private final Either<TestFramework, String> testFramework;
    /**
     * Empty when Surefire is older than the provider classpath threshold.
     */
    private final Set<Path> classpath;
    private final TestProviderInfo providerInfo;

    TestFrameworkResult(Either<TestFramework, String> testFramework, Set<Path> classpath, TestProviderInfo providerInfo) {
        this.testFramework = testFramework;
        this.classpath = classpath;
        this.providerInfo = providerInfo;
    }

    public Either<TestFramework, String> getTestFramework() {
        return testFramework;
    }

    public Set<Path> getClasspath() {
        return classpath;
    }

    public TestProviderInfo getProviderInfo() {
        return providerInfo;
    }

}
