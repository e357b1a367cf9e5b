package com.torronix.scan.upload;

import java.io.IOException;
import java.io.OutputStream;

public interface RequestBody {

    int contentLength();

    void writeTo(OutputStream os) throws IOException;

}
