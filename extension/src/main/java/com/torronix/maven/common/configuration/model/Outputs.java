/*
 * Describes outputs: optional reasons for or against caching, plus lists of output files and
 * directories that start empty and are never null.
 */
package com.torronix.maven.common.configuration.model;

import java.util.ArrayList;
import java.util.List;

public class Outputs {

    public String cacheableBecause;

    public String notCacheableBecause;

    public final List<OutputFile> files = new ArrayList<>();

    public final List<OutputFile> directories = new ArrayList<>();

}
