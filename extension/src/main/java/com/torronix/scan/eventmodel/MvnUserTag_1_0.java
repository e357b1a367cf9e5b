/*
 * EventData carrying one tag string, rejected if null when built; instances compare by identity,
 * not by value.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;

@MavenVersion
@MavenExtensionVersion
public class MvnUserTag_1_0 implements EventData {
    public final String tag;

    @JsonCreator
    public MvnUserTag_1_0(String tag) {
        this.tag = Preconditions.checkNotNull(tag);
    }
}
