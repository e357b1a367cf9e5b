/*
 * Identifies a plugin by group and artifact id and carries its outputs settings plus a list of
 * executions; the list starts empty and is never replaced, so callers add to it in place.
 */
package com.torronix.maven.configuration.model;

import java.util.ArrayList;
import java.util.List;

public class Plugin {

    public String groupId;
    public String artifactId;
    public final Outputs outputs = new Outputs();
    public final List<Execution> executions = new ArrayList<>();

}
