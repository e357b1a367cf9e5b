/*
 * Event payload holding one int, the processor count, set as given through the Jackson creator
 * constructor.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;

@MavenVersion
@MavenExtensionVersion
public class MvnHardware_1_0 implements EventData {

    public final int numProcessors;


    @JsonCreator
    public MvnHardware_1_0(int numProcessors) {
        this.numProcessors = numProcessors;
    }

}
