/*
 * Typed handle over a test classpath, yielding its entries as strings.
 */
package com.torronix.maven.testdistribution.extension.surefire;

import com.torronix.delegation.DelegatingProxies;

public interface TestClasspath extends DelegatingProxies.Delegating<Object> {

    Iterable<String> toClasspath();

}
