/*
 * Writes test output to an older reporter listener by reflection. It first tries a String-based
 * writeTestOutput method and falls back to a byte-array one when that method is missing.
 */
package com.torronix.maven.testdistribution.extension.surefire;

import com.torronix.maven.extension.internal.dep.org.apache.commons.lang3.reflect.MethodUtils;

import java.nio.charset.StandardCharsets;

public interface LegacyTestListener extends TestListener {

    @Override
    default void writeTestOutput(String testOutput, boolean stdout) {
        try {
            try {
                // Tries the three-argument String signature first; its middle argument is always
                // false here.
                MethodUtils.invokeMethod(getDelegate(), "writeTestOutput", testOutput, false, stdout);
            } catch (NoSuchMethodException e) { // fall back to the byte array signature
                // UTF-8 encoding fixes the length passed below, e.g. "é" yields 2 bytes, not 1
                // char.
                byte[] bytes = testOutput.getBytes(StandardCharsets.UTF_8);
                MethodUtils.invokeMethod(getDelegate(), "writeTestOutput", bytes, 0, bytes.length, stdout);
            }
        } catch (ReflectiveOperationException e) {
            // Both reflective failures surface as an unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

}
