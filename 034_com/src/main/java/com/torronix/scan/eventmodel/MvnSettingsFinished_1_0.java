/*
 * Event record with no fields; toString always returns the fixed text MvnSettingsFinished_1_0{}.
 */
package com.torronix.scan.eventmodel;

@MavenVersion
@MavenExtensionVersion
public class MvnSettingsFinished_1_0 implements EventData {
    @Override
    public String toString() {
        return "MvnSettingsFinished_1_0{}";
    }
}
