/*
 * Typed handle over a logger object, reached through its delegate.
 */
package com.torronix.maven.testdistribution.extension.surefire;

import com.torronix.delegation.DelegatingProxies;

public interface ConsoleLogger extends DelegatingProxies.Delegating<Object> {
}
