package com.torronix.maven.scan.extension.lifecycle;

/**
 * Throws a synthetic error when the scan.worker.exception system property is set.
 */
public final class WorkerFailureInjector {

    /**
     * Boolean.getBoolean reads a system property; only "true", ignoring case, throws.
     */
    public static void throwIfRequested() {
        if (Boolean.getBoolean("scan.worker.exception")) {
            throw new RuntimeException("Synthetic worker error");
        }
    }
}
