/*
 * Per-project settings: scan tags, links and values, normalization rules and a plugin list, all
 * created empty with the object so that callers add into them rather than assigning new ones.
 */
package com.torronix.maven.common.configuration.model;

import java.util.ArrayList;
import java.util.List;

public class GradleEnterpriseProjectConfiguration {

    public final BaseBuildScanConfiguration buildScan = new BaseBuildScanConfiguration();
    public final Normalization normalization = new Normalization();
    public final List<Plugin> plugins = new ArrayList<>();

}
