/*
 * Serializable description of a test node: an id, an optional name and class name, and an optional
 * parent node.
 */
package com.torronix.maven.scan.extension.test.event.internal;

import java.io.Serializable;

import javax.annotation.Nullable;

public interface TestDescriptor extends Serializable {

    Long getId();

    @Nullable
    String getName();

    @Nullable
    String getClassName();

    @Nullable
    TestDescriptor getParent();

}
