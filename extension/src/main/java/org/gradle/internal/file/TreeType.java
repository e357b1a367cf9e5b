package org.gradle.internal.file;

/**
 * What an output tree's root is: a single file or a directory.
 */
public enum TreeType {
    FILE, DIRECTORY
}
