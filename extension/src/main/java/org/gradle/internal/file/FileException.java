package org.gradle.internal.file;

/**
 * A failure to read or change a file's attributes.
 */
public class FileException extends RuntimeException {
    public FileException(Throwable cause) {
        super(cause);
    }
}
