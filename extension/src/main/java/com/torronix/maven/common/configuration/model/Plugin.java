/*
 * Identifies a plugin by groupId and artifactId, with its executions in a list that starts empty
 * and is never null.
 */
package com.torronix.maven.common.configuration.model;

import java.util.ArrayList;
import java.util.List;

public class Plugin extends WithProperties {

    public String groupId;

    public String artifactId;

    public final List<Execution> executions = new ArrayList<>();

}
