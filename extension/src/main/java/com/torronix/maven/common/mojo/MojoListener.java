/*
 * Callback pair for before and after a mojo runs, each given the mojo and its execution context.
 */
package com.torronix.maven.common.mojo;

import org.apache.maven.plugin.Mojo;

public interface MojoListener {

    void beforeMojo(Mojo mojo, ExecutionContext executionContext);

    void afterMojo(Mojo mojo, ExecutionContext executionContext);

}
