/*
 * Reports a body's exact byte count, then writes exactly that many bytes.
 */
package com.torronix.scan.client.transport;

import java.io.IOException;
import java.io.OutputStream;

public interface BodyWriter {

    int length();

    void writeTo(OutputStream body) throws IOException;

}
