/*
 * Holds names of files to ignore, in a list that starts empty and is never null.
 */
package com.torronix.maven.common.configuration.model;

import java.util.ArrayList;
import java.util.List;

public class RuntimeClassPathNormalization {

    public final List<String> ignoredFiles = new ArrayList<>();

}
