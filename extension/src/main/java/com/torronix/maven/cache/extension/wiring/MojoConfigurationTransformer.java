/*
 * Rewrites a mojo execution's XML configuration, returning the configuration to store back on that
 * execution.
 */
package com.torronix.maven.cache.extension.wiring;

import org.apache.maven.plugin.MojoExecution;
import org.codehaus.plexus.util.xml.Xpp3Dom;

public interface MojoConfigurationTransformer {

    Xpp3Dom transform(MojoExecution mojoExecution, Xpp3Dom config);

}
