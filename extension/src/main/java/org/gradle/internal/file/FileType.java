package org.gradle.internal.file;

public enum FileType {
    RegularFile, Directory, Missing
}
