/*
 * Called before each retry with the triggering exception and the retries left; NONE ignores it.
 */
package com.torronix.scan.client.transport;

public interface RetryListener {

    void onRetry(Exception exception, int remaining);

    RetryListener NONE = (exception, remaining) -> {};
}
