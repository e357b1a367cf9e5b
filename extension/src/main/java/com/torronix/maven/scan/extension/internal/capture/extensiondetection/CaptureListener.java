/*
 * A callback told about each grouped extension class loader, and then once at completion.
 */
package com.torronix.maven.scan.extension.internal.capture.extensiondetection;

public interface CaptureListener {
    void onClassLoader(ClassLoader classLoader);

    void onComplete();
}
