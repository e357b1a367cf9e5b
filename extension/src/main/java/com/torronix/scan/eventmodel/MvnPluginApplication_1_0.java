/*
 * Event payload linking a plugin id to a project id as two primitive longs; no @JsonCreator marks
 * its constructor.
 */
package com.torronix.scan.eventmodel;

@MavenVersion
@MavenExtensionVersion
public class MvnPluginApplication_1_0 implements EventData {

    public final long pluginId;
    public final long projectId;

    public MvnPluginApplication_1_0(long pluginId, long projectId) {
        this.pluginId = pluginId;
        this.projectId = projectId;
    }

}
