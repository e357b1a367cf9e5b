/*
 * Holds the latest RetryExecution; volatile, so other threads see each replacement.
 */
package com.torronix.maven.scan.extension.test.listener.obfuscated.retry;

class ExecutionHolder<R> {
    private volatile RetryExecution<R> execution;

    void setExecution(RetryExecution<R> execution) {
        this.execution = execution;
    }
}
