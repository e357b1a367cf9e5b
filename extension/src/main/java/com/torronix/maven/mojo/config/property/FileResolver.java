package com.torronix.maven.mojo.config.property;

import java.io.File;
import java.util.List;

/**
 * Turns path-like values into File objects, singly or as a list.
 */
public interface FileResolver {

    /**
     * Returns the resolved file object.
     */
    File resolveFile(Object path);

    /**
     * Returns the list of resolved file objects.
     */
    List<File> resolveFiles(Object path);

}
