/*
 * Event payload carrying one string, the default charset name, stored as given after a not-null
 * check in the Jackson creator constructor.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;

@MavenVersion
@MavenExtensionVersion
public class MvnEncoding_1_0 implements EventData {

    public final String defaultCharset;

    @JsonCreator
    public MvnEncoding_1_0(String defaultCharset) {
        this.defaultCharset = Preconditions.checkNotNull(defaultCharset);
    }

}
