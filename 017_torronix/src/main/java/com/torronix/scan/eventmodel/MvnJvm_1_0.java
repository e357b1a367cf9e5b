/*
 * Describes a JVM with nine required strings covering its version, vendor, runtime, class version
 * and VM details. The constructor checks each value for null in declaration order, so the first
 * null stops construction before later fields are set. Empty strings pass every check.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;

@MavenVersion @MavenExtensionVersion
public class MvnJvm_1_0 implements EventData {

    public final String version;
    public final String vendor;
    public final String runtimeName;
    public final String runtimeVersion;
    public final String classVersion;
    public final String vmInfo;
    public final String vmName;
    public final String vmVersion;
    public final String vmVendor;

    /**
     * Every parameter is a String, so positional callers must keep the exact order. A mix-up
     * between, say, vmName and vmVersion still compiles.
     */
    @JsonCreator
    public MvnJvm_1_0(String version, String vendor, String runtimeName, String runtimeVersion, String classVersion, String vmInfo, String vmName, String vmVersion, String vmVendor) {
        this.version = Preconditions.checkNotNull(version);
        this.vendor = Preconditions.checkNotNull(vendor);
        this.runtimeName = Preconditions.checkNotNull(runtimeName);
        this.runtimeVersion = Preconditions.checkNotNull(runtimeVersion);
        this.classVersion = Preconditions.checkNotNull(classVersion);
        this.vmInfo = Preconditions.checkNotNull(vmInfo);
        this.vmName = Preconditions.checkNotNull(vmName);
        this.vmVersion = Preconditions.checkNotNull(vmVersion);
        this.vmVendor = Preconditions.checkNotNull(vmVendor);
    }

    @Override
    public String toString() {
        // All values are quoted, so an empty string shows as ''.
        return "MvnJvm_1_0{" +
                "version='" + version + '\'' +
                ", vendor='" + vendor + '\'' +
                ", runtimeName='" + runtimeName + '\'' +
                ", runtimeVersion='" + runtimeVersion + '\'' +
                ", classVersion='" + classVersion + '\'' +
                ", vmInfo='" + vmInfo + '\'' +
                ", vmName='" + vmName + '\'' +
                ", vmVersion='" + vmVersion + '\'' +
                ", vmVendor='" + vmVendor + '\'' +
                '}';
    }
}
