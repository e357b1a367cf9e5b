/*
 * Links a plugin id to a project id. Both are primitives, so nothing needs checking.
 */
package com.torronix.scan.eventmodel;

@MavenVersion @MavenExtensionVersion
public class MvnPluginApplication_1_0 implements EventData {

    public final long pluginId;
    public final long projectId;

    public MvnPluginApplication_1_0(long pluginId, long projectId) {
        this.pluginId = pluginId;
        this.projectId = projectId;
    }

    @Override
    public String toString() {
        return "MvnPluginApplication_1_0{" +
                "pluginId=" + pluginId +
                ", projectId=" + projectId +
                '}';
    }
}
