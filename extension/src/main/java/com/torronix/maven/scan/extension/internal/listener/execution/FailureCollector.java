/*
 * Gathers failures in arrival order and keeps a given failure only once. getFailures returns a
 * fresh list on each call.
 */
package com.torronix.maven.scan.extension.internal.listener.execution;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public final class FailureCollector {
    private final LinkedHashSet<Throwable> failures = new LinkedHashSet<>();

    public List<Throwable> getFailures() {
        return new ArrayList<>(failures);
    }

    void addFailure(Throwable failure) {
        failures.add(failure);
    }

    FailureCollector() {
    }
}
