package com.torronix.enterprise.version;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VersionTest {

    @Test
    public void versionsThatCompareEqualHashAlike() {
        assertEquals(Version.parse("1.0-RC1"), Version.parse("1.0-rc1"));
        assertEquals(Version.parse("1.0-RC1").hashCode(), Version.parse("1.0-rc1").hashCode());
    }
}
