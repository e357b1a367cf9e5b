/*
 * Publishes the spooled build events of one build invocation to the server, returning a boolean
 * for whether publishing went ahead.
 */
package com.torronix.scan.plugin.internal.publish;

import com.torronix.scan.agent.client.http.ConnectionSpec;
import com.torronix.scan.plugin.internal.events.spool.BuildEventSpool;

public interface ScanPublisher {

    boolean publish(ConnectionSpec connectionSpec, String buildInvocationId, BuildEventSpool spooling, boolean quiet, boolean mayCloseSpooling, boolean accessKeyProvisionRequiresExplicitServerAddress);

}
