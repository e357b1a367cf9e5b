/*
 * Event record holding a list of MvnProject_1_0 values, built by Jackson through the annotated
 * constructor and extended by MvnProjectStructure_1_1.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.project.MvnProject_1_0;

import java.util.List;

@MavenVersion
@MavenExtensionVersion
public class MvnProjectStructure_1_0 implements EventData {
    public final List<? extends MvnProject_1_0> projects;

    @JsonCreator
    public MvnProjectStructure_1_0(List<? extends MvnProject_1_0> projects) {
        // The list goes to checkNotNull first, and its result then goes to checkNonNullValues, so
        // the list is checked before its elements. The wildcard type accepts a list of any
        // MvnProject_1_0 subtype.
        this.projects = Preconditions.checkNonNullValues(Preconditions.checkNotNull(projects));
    }

    @Override
    public String toString() {
        return "MvnProjectStructure_1_0{" +
            "projects=" + projects +
            '}';
    }
}
