/*
 * An Invocation with start and completion callbacks; AbstractExecutor calls onStart and onComplete
 * on it.
 */
package com.torronix.maven.scan.extension.test.listener.obfuscated.policy;

import com.torronix.maven.scan.extension.test.listener.obfuscated.core.Invocation;

public interface ExecutionHandler<R> extends Invocation<R> {

    void onStart();

    void onComplete();

    boolean accept(AbstractExecutor<R> executor);

    Object getValue();
}
