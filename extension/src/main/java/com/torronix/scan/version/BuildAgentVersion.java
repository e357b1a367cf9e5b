/*
 * Build-agent version wrapping a VersionNumber. Instances come only from parse, which Jackson also
 * uses as its creator, or from baseVersion. toString wraps the stored version string in the class
 * name.
 */
package com.torronix.scan.version;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.regex.Pattern;

@SuppressFBWarnings(value = "SECRD", justification = "Pattern regex has been manually confirmed to not introduce DoS vulnerability")
public final class BuildAgentVersion extends AbstractVersion<BuildAgentVersion> {
    private static final Pattern PATTERN = Pattern.compile("");

    @JsonCreator
    public static BuildAgentVersion parse(String version) {
        return new BuildAgentVersion(VersionNumber.parse(version));
    }

    private BuildAgentVersion(VersionNumber number) {
        super(number, PATTERN);
    }

    /**
     * Returns a new wrapper around number.baseVersion(), so 7-rc yields 7, while a version with no
     * qualifier keeps its number.
     */
    public BuildAgentVersion baseVersion() {
        return new BuildAgentVersion(number.baseVersion());
    }

    @Override
    public String toString() {
        return "BuildAgentVersion{" + number + '}';
    }
}
