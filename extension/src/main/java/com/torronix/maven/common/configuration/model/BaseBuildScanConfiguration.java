/*
 * Holds the tag, link and value lists shared by build scan settings; each list starts empty and,
 * being final, is filled in place rather than replaced.
 */
package com.torronix.maven.common.configuration.model;

import java.util.ArrayList;
import java.util.List;

public class BaseBuildScanConfiguration {

    public final List<String> tags = new ArrayList<>();
    public final List<CustomLink> links = new ArrayList<>();
    public final List<CustomValue> values = new ArrayList<>();

}
