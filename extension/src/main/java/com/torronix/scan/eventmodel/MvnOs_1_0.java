/*
 * Event payload describing the operating system through four required strings, namely family,
 * name, version and architecture, each checked for null in the Jackson creator constructor.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;

@MavenVersion
@MavenExtensionVersion
public class MvnOs_1_0 implements EventData {

    public final String family;
    public final String name;
    public final String version;
    public final String arch;


    @JsonCreator
    public MvnOs_1_0(String family, String name, String version, String arch) {
        this.family = Preconditions.checkNotNull(family);
        this.name = Preconditions.checkNotNull(name);
        this.version = Preconditions.checkNotNull(version);
        this.arch = Preconditions.checkNotNull(arch);
    }

}
