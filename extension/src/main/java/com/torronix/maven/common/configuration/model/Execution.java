/*
 * Identifies one plugin execution by id, adding it to what WithProperties holds.
 */
package com.torronix.maven.common.configuration.model;

public class Execution extends WithProperties {

    public String id;

}
