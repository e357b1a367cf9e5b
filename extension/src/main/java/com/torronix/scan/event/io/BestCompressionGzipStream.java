/*
 * Gzip stream with an 8192-byte buffer and sync flush enabled, whose deflater is raised to the
 * best compression level.
 */
package com.torronix.scan.event.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

public class BestCompressionGzipStream extends GZIPOutputStream {

    public BestCompressionGzipStream(OutputStream out) throws IOException {
        super(out, 8192, true);
        this.def.setLevel(Deflater.BEST_COMPRESSION);
    }
}
