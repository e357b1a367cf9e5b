/*
 * Presents a test classpath as an iterable of string entries.
 */
package com.torronix.maven.testdistribution.extension.b;

public interface TestClasspath extends com.torronix.e.h.a<Object> {
    Iterable<String> toClasspath();
}
