package com.torronix.maven.common.configuration.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The input, output and local state declarations shared by plugins, executions and nested
 * properties. Every section is final and created eagerly, so it is never null.
 */
public class WithProperties {

    public final Inputs inputs = new Inputs();

    public final Outputs outputs = new Outputs();

    public final LocalState localState = new LocalState();

    public final List<NestedProperty> nestedProperties = new ArrayList<>();

    public final List<NestedProperty> iteratedProperties = new ArrayList<>();

}
