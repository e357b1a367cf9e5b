/*
 * Event payload holding the list of projects; it accepts a list of any MvnProject_1_0 subtype and
 * stores it after a not-null check, without checking the elements.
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
        this.projects = Preconditions.checkNotNull(projects);
    }

}
