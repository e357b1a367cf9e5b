/*
 * Marker event payload with no fields, only implementing EventData.
 */
package com.torronix.scan.eventmodel;

@MavenVersion
@MavenExtensionVersion
public class MvnBuildStarted_1_0 implements EventData {
}
