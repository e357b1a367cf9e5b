/*
 * Config subtype with no members of its own, returned by AsyncRetryPolicy.
 */
package com.torronix.maven.scan.extension.test.listener.obfuscated.retry;

public class AsyncRetryResult<R> extends Config<R> {
}
