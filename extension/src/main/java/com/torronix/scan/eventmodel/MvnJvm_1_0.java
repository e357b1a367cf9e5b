/*
 * Event payload describing the running JVM with nine strings: version, vendor, runtime name and
 * version, class version, and VM info, name, version and vendor. Every field is required and goes
 * through a not-null check in the Jackson creator constructor.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;

@MavenVersion
@MavenExtensionVersion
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

}
