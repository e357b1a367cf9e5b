package com.torronix.maven.scan.extension.goalinputs.fingerprint;

import java.util.List;

/**
 * The fingerprint of one input file property: its hash, the normalization strategy it was taken with, and its roots.
 */
final class FileFingerprint {

    final byte[] fingerprint;
    final String strategy;
    final List<FilePropertyRoot> roots;

    FileFingerprint(byte[] fingerprint, String strategy, List<FilePropertyRoot> roots) {
        this.fingerprint = fingerprint;
        this.strategy = strategy;
        this.roots = roots;
    }

}
