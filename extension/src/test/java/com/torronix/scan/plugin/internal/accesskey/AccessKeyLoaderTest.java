package com.torronix.scan.plugin.internal.accesskey;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class AccessKeyLoaderTest {

    @Test
    public void aMalformedKeyInTheEnvironmentIsAFailureNamingTheVariable() {
        AccessKeyLoader.LoadResult result = AccessKeyLoader.load("just-a-key", new File("keys.properties"));

        assertEquals("Failed to parse GRADLE_ENTERPRISE_ACCESS_KEY environment variable: value is malformed (expected format: 'server-host=access-key').",
            result.getFailure().toException("GRADLE_ENTERPRISE_ACCESS_KEY", new File("keys.properties")).getMessage());
    }
}
