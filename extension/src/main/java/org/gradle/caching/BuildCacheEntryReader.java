package org.gradle.caching;

import java.io.IOException;
import java.io.InputStream;

/**
 * Receives the content of a found entry.
 */
public interface BuildCacheEntryReader {
    void readFrom(InputStream input) throws IOException;
}
