/*
 * Configuration model of one plugin: optional group id, artifact id, a mutable executions list and
 * inherited properties.
 */
package com.torronix.maven.common.configuration.model;

import com.torronix.nullability.Nullable;

import java.util.ArrayList;
import java.util.List;

public class Plugin extends WithProperties {
    @Nullable
    public String groupId;

    public String artifactId;
    public final List<Execution> executions = new ArrayList<Execution>();
}
