/*
 * Wraps the runtime class path normalization settings, which are created together with this
 * object.
 */
package com.torronix.maven.common.configuration.model;

public class Normalization {

    public final RuntimeClassPathNormalization runtimeClassPath = new RuntimeClassPathNormalization();

}
