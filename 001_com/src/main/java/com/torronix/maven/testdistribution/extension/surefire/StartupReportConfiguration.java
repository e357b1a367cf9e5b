/*
 * Typed handle over a report configuration, passed on only as its delegate.
 */
package com.torronix.maven.testdistribution.extension.surefire;

import com.torronix.delegation.DelegatingProxies;

public interface StartupReportConfiguration extends DelegatingProxies.Delegating<Object> {
}
