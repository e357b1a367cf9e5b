/*
 * A closeable source of recorded event bytes that can be measured, read or moved to a file.
 */
package com.torronix.scan.plugin.internal.events;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface EventStream extends Closeable {
    int size();
    InputStream open() throws IOException;
    void moveTo(File dest) throws IOException;
    @Override
    void close() throws IOException;
}
