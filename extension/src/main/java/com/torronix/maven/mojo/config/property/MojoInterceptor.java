package com.torronix.maven.mojo.config.property;

import org.apache.maven.plugin.Mojo;

/**
 * Executed when a mojo is being executed.
 */
public interface MojoInterceptor {

    /**
     * Triggers the interception logic for the given mojo context.
     */
    void apply(MojoContext<Mojo> ctx);

}
