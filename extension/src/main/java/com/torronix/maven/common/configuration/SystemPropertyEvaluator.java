/*
 * Callback-based lookup: ConfigurationProperty stores each value passed to action as its
 * system-property source.
 */
package com.torronix.maven.common.configuration;

import java.util.function.Consumer;

@FunctionalInterface
public interface SystemPropertyEvaluator {
    <T> void evaluate(String systemPropertyKey, Class<T> type, Consumer<? super T> action);
}
