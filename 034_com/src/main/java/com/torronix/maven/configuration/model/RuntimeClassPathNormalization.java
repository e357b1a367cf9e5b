/*
 * Keeps a list of ignored file entries, which starts empty and is filled in place.
 */
package com.torronix.maven.configuration.model;

import java.util.ArrayList;
import java.util.List;

public class RuntimeClassPathNormalization {

    public final List<String> ignoredFiles = new ArrayList<>();

}
