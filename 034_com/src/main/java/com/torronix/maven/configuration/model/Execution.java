/*
 * Describes one execution by its id, with an outputs object created alongside it.
 */
package com.torronix.maven.configuration.model;

public class Execution {

    public String id;
    public final Outputs outputs = new Outputs();

}
