/*
 * Marks the start of a project and carries only its primitive id, so the event always has an id.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;

@MavenVersion @MavenExtensionVersion
public class MvnProjectStarted_1_0 implements EventData {

    public final long id;

    @JsonCreator
    public MvnProjectStarted_1_0(long id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "MvnProjectStarted_1_0{" +
                "id=" + id +
                '}';
    }
}
