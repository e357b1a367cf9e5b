package com.torronix.scan.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torronix.maven.scan.extension.lifecycle.compat.SupportedVersions;

import org.junit.Test;

public class BuildAgentToolVersionTest {

    private static BuildAgentToolVersion maven(String version) {
        return BuildAgentToolVersion.forMaven(ToolVersionParser.parse(version), BuildAgentVersion.parse("1.0.0"));
    }

    @Test
    public void mavenVersionsAreComparedByMavensRules() {
        assertTrue(maven("3.10.1").isToolAtLeast(SupportedVersions.MINIMUM));
        assertTrue(maven("3.3.1").isToolAtLeast(SupportedVersions.MINIMUM));
        assertFalse(maven("3.3.1-rc-1").isToolAtLeast(SupportedVersions.MINIMUM));
        assertFalse(maven("3.2.5").isToolAtLeast(SupportedVersions.MINIMUM));
    }

    @Test
    public void versionsThatCompareEqualHashAlike() {
        assertEquals(BuildAgentVersion.parse("1.0-RC1"), BuildAgentVersion.parse("1.0-rc1"));
        assertEquals(BuildAgentVersion.parse("1.0-RC1").hashCode(), BuildAgentVersion.parse("1.0-rc1").hashCode());
    }
}
