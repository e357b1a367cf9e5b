/*
 * Typed handle over a finished run's result, exposing its completed count.
 */
package com.torronix.maven.testdistribution.extension.surefire;

import com.torronix.delegation.DelegatingProxies;

public interface RunResult extends DelegatingProxies.Delegating<Object> {

    int getCompletedCount();

}
