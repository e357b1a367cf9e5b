/*
 * Event payload carrying just a project id as a primitive long, set by the Jackson creator
 * constructor.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;

@MavenVersion
@MavenExtensionVersion
public class MvnProjectStarted_1_0 implements EventData {

    public final long id;

    @JsonCreator
    public MvnProjectStarted_1_0(long id) {
        this.id = id;
    }

}
