/*
 * Config subtype with no members; RetryPolicy.getStats returns it as the policy's config.
 */
package com.torronix.maven.scan.extension.test.listener.obfuscated.retry;

public class RetryResult<R> extends Config<R> {}
