/*
 * EventData pairing a label with a url, both rejected when null at construction; with no equals
 * override, instances compare by identity.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;

@MavenVersion
@MavenExtensionVersion
public class MvnUserLink_1_0 implements EventData {
    public final String label;
    public final String url;

    @JsonCreator
    public MvnUserLink_1_0(String label, String url) {
        this.label = Preconditions.checkNotNull(label);
        this.url = Preconditions.checkNotNull(url);
    }
}
