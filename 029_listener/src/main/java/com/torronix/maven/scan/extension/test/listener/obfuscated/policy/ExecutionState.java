/*
 * A stateful execution handler with a completion flag and a copy operation.
 */
package com.torronix.maven.scan.extension.test.listener.obfuscated.policy;

import com.torronix.maven.scan.extension.test.listener.obfuscated.core.Stateful;

public interface ExecutionState<R> extends Stateful<R>, ExecutionHandler<R> {

    boolean isCompleted();

    void setCompleted(boolean completed);

    ExecutionState<R> copy();

}
