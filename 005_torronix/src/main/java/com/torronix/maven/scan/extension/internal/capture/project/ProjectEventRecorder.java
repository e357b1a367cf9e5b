/*
 * Keeps every project snapshot it is given, in arrival order. At the same moment it converts each
 * one with the supplied mapping function into an IDE plugin event and hands that to the consumer
 * with the given timestamp. Callers read the kept snapshots back as a read-only view.
 */
package com.torronix.maven.scan.extension.internal.capture.project;

import com.torronix.idea.events.DevelocityIdeaPluginEventConsumer;
import com.torronix.idea.events.MavenProjectEvent_1_0;
import com.torronix.scan.plugin.internal.events.time.Timestamp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public final class ProjectEventRecorder {

    private final DevelocityIdeaPluginEventConsumer ideaEventConsumer;
    private final Function<ProjectSnapshot, MavenProjectEvent_1_0> mappingFunction;

    private final List<ProjectSnapshot> projects = new ArrayList<>();

    public ProjectEventRecorder(DevelocityIdeaPluginEventConsumer develocityIdeaPluginEventConsumer, Function<ProjectSnapshot, MavenProjectEvent_1_0> mappingFunction) {
        this.ideaEventConsumer = develocityIdeaPluginEventConsumer;
        this.mappingFunction = mappingFunction;
    }

    public void publish(Timestamp timestamp, ProjectSnapshot mavenProjectEvent) {
        projects.add(mavenProjectEvent);
        ideaEventConsumer.accept(DevelocityIdeaPluginEventConsumer.TimestampedEvent.of(timestamp.value, mappingFunction.apply(mavenProjectEvent)));
    }

    public List<ProjectSnapshot> getProjects() {
        // This is a view, not a copy, so later publish calls show up in a list obtained earlier.
        return Collections.unmodifiableList(projects);
    }

}
