/*
 * Declares the outcome types of a fingerprinting operation over class paths and the platform; the
 * class is never instantiated. Results come back as hashes, a sorted map from file name to
 * fingerprint, and sorted names, or by visiting listeners. Each listener method defaults to a
 * no-op, so a visitor overrides only the callbacks it needs.
 */
package com.torronix.maven.common.cachecfg;

import com.torronix.maven.common.mojo.ExecutionContext;
import com.torronix.nullability.Nullable;

import java.util.SortedMap;
import java.util.SortedSet;

import org.a.c.e.l;

/**
 * Operation type for fingerprinting class paths and the platform.
 */
public final class FingerprintOperation implements l<FingerprintOperation.OutcomeProvider, FingerprintOperation.Outcome> {
    /**
     * Supplies the ExecutionContext that the outcome is taken from.
     */
    public interface OutcomeProvider {
        ExecutionContext outcome();
    }

    /**
     * Describes the fingerprinting results.
     */
    public interface Outcome {
        /**
         * Visits the class paths that have been fingerprinted.
         */
        void visitClassPaths(ClassPathListener listener);

        /**
         * Visits the platform that has been fingerprinted.
         */
        void visitPlatform(PlatformListener listener);

        /**
         * Nullable, so callers must handle the case where no root hash was produced.
         */
        @Nullable
        byte[] rootHash();

        @Nullable
        byte[] platformHash();

        /**
         * Sorted by key, so iteration order is stable from run to run.
         */
        SortedMap<String, byte[]> fileFingerprints();

        SortedSet<String> fileNames();

        /**
         * Every callback has an empty default body; an implementation may override any subset.
         */
        interface FileEventListener {
            default void onFingerprint(String absolutePath, String normalizedPath, String name, byte[] fingerprint) {
            }

            default void onDirectory(String absolutePath, String name) {
            }

            default void onFile(String absolutePath, String name) {
            }

            default void onStart() {
            }

            default void onEnd() {
            }
        }

        /**
         * Adds per-entry and completion callbacks on top of the file events.
         */
        interface ClassPathListener extends FileEventListener {
            default void onClassPathEntry(String name, byte[] fingerprint, String fingerprintingStrategyIdentifier) {
            }

            default void onComplete() {
            }
        }

        interface PlatformListener extends FileEventListener {
            default void onPlatformHash(byte[] platformHash, String typeName, byte[] classLoaderFingerprint) {
            }
        }
    }

    private FingerprintOperation() {
    }
}
