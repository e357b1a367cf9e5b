/*
 * Field-less event payload: an instance carries no data beyond its own type.
 */
package com.torronix.scan.eventmodel;

@MavenVersion
@MavenExtensionVersion
public class MvnExecutionFinished_1_0 implements EventData {

}
