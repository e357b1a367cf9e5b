/*
 * Read-only view of input fingerprints: a combined fingerprint and its hash, named fingerprints
 * sorted by name, and the sorted entry names. It also offers a visitor-style collect method for
 * walking entries.
 */
package com.torronix.maven.common.buildcache.spi;

import java.util.SortedMap;
import java.util.SortedSet;

/**
 * The result of input fingerprints.
 */
public interface FingerprintResult {

    byte[] getFingerprint();

    byte[] getFingerprintHash();

    SortedMap<String, byte[]> getFingerprints();

    SortedSet<String> getEntryNames();

    /**
     * Hands the entries to the given collector through its visit, enter and leave callbacks.
     */
    void collect(FingerprintCollector fingerprintCollector);

    /**
     * Every callback has an empty default body, so a collector overrides only the ones it needs.
     */
    interface FingerprintCollector {
        default void visitFingerprint(String name, byte[] fingerprint, String fingerprintingStrategyIdentifier) {
        }

        default void visitDirectory(String absolutePath, String name) {
        }

        default void visitAbsentEntry(String absolutePath, String name) {

        }

        default void visitFile(String absolutePath, String normalizedPath, String name, byte[] fingerprint) {

        }

        default void enterDirectory() {

        }

        default void leaveDirectory() {

        }

        default void visitEnd() {

        }
    }

}
