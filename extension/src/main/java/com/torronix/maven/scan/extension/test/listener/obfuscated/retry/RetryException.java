/*
 * Unchecked wrapper that RetryExecution.execute throws around checked failures.
 */
package com.torronix.maven.scan.extension.test.listener.obfuscated.retry;

public class RetryException extends RuntimeException {
    public RetryException() {}
    public RetryException(Throwable cause) {
        super(cause);
    }
}
