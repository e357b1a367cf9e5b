package org.gradle.caching;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Supplies the content of an entry to store.
 */
public interface BuildCacheEntryWriter {
    void writeTo(OutputStream output) throws IOException;

    long getSize();
}
