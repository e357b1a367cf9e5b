/*
 * Typed handle over a reporter test listener, where each event receives an entry object built
 * reflectively.
 */
package com.torronix.maven.testdistribution.extension.surefire;

import com.torronix.delegation.DelegatingProxies;

public interface TestListener extends DelegatingProxies.Delegating<Object> {

    /**
     * Implemented per version by the legacy and modern listeners.
     */
    void writeTestOutput(String output, boolean stdOut);

    void testSetStarting(Object reportEntry);

    void testStarting(Object reportEntry);

    void testSucceeded(Object reportEntry);

    void testSkipped(Object reportEntry);

    void testAssumptionFailure(Object reportEntry);

    void testSetCompleted(Object reportEntry);

    void testFailed(Object reportEntry);

    void testError(Object reportEntry);

}
