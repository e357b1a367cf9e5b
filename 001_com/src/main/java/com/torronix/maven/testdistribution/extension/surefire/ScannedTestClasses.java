/*
 * Typed handle over a scan result, exposing the found test class names.
 */
package com.torronix.maven.testdistribution.extension.surefire;

import com.torronix.delegation.DelegatingProxies;

import java.util.List;

public interface ScannedTestClasses extends DelegatingProxies.Delegating<Object> {
    List<String> getClasses();
}
