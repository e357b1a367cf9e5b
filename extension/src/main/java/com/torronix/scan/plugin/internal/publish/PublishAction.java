/*
 * Single-operation contract that sends an event stream and returns the exchange result wrapping
 * the server's response.
 */
package com.torronix.scan.plugin.internal.publish;

import com.torronix.scan.client.exchange.ExchangeResult;
import com.torronix.scan.event.transport.Response;
import com.torronix.scan.plugin.internal.events.EventStream;

public interface PublishAction {
    ExchangeResult<Response> publish(final EventStream eventStream) throws Exception;
}
