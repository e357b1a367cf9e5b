/*
 * Field-less event record whose toString returns the constant MvnSettingsStarted_1_0{}.
 */
package com.torronix.scan.eventmodel;

@MavenVersion
@MavenExtensionVersion
public class MvnSettingsStarted_1_0 implements EventData {
    @Override
    public String toString() {
        return "MvnSettingsStarted_1_0{}";
    }
}
