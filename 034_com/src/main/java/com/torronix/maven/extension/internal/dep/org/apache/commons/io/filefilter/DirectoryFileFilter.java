package com.torronix.maven.extension.internal.dep.org.apache.commons.io.filefilter;

import java.io.File;
import java.io.Serializable;

/**
 * This filter accepts <code>File</code>s that are directories.
 */
public class DirectoryFileFilter extends AbstractFileFilter implements Serializable {

    /**
     * Singleton instance of directory filter.
     */
    public static final IOFileFilter DIRECTORY = new DirectoryFileFilter();

    /**
     * Singleton instance of directory filter, same as {@link #DIRECTORY}.
     */
    public static final IOFileFilter INSTANCE = DIRECTORY;

    /**
     * Restrictive constructor.
     */
    protected DirectoryFileFilter() {
    }

    /**
     * Checks to see if the file is a directory.
     *
     * @param file  the File to check
     * @return true if the file is a directory
     */
    @Override
    public boolean accept(final File file) {
        // A path that does not exist yields false rather than an error, while a null file throws
        // NullPointerException because it is dereferenced directly.
        return file.isDirectory();
    }

}
