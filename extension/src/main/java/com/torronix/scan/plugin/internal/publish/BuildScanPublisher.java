/*
 * Turns the outcome of spooling build data into a publish result.
 */
package com.torronix.scan.plugin.internal.publish;

import com.torronix.scan.plugin.internal.spool.SpoolOutcome;

public interface BuildScanPublisher {

    PublishResult publish(SpoolOutcome spooling);

}
