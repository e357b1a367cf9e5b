/*
 * Marker interface that adds nothing to the raw Invocation type.
 */
package com.torronix.maven.scan.extension.test.listener.obfuscated.retry;

public interface Stateful extends Invocation {}
