/*
 * Model entry for a plugin, carrying optional coordinates, its properties and its executions.
 */
package com.torronix.maven.common.configuration.model;

import com.torronix.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class Plugin extends WithProperties {

    @Nullable
    public String groupId;

    @Nullable
    public String artifactId;

    /**
     * Never null; it starts empty and is filled in place.
     */
    public final List<Execution> executions = new ArrayList<>();

}
