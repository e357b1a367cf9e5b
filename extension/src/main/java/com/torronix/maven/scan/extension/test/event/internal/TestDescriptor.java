/*
 * Serializable identity of a test: its id, name, class name and parent descriptor.
 */
package com.torronix.maven.scan.extension.test.event.internal;

import java.io.Serializable;

public interface TestDescriptor extends Serializable {
    Long getId();

    String getName();

    String getClassName();

    TestDescriptor getParent();
}
