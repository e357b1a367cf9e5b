/*
 * Applies the same version gate as the Failsafe hook to the Surefire test mojo. Unsupported
 * versions are marked not cacheable with the requirement's description. Supported versions clear
 * unsupported outputs only when the mojo's class name matches exactly. No inputs or properties are
 * registered.
 */
package com.torronix.maven.testing.hooks;

import com.torronix.maven.internal.cache.mojo.config.MojoClasses;
import com.torronix.maven.mojo.config.property.MojoContext;
import com.torronix.maven.mojo.config.property.MojoInterceptor;
import com.torronix.maven.mojo.config.property.PluginRequirement;

import org.apache.maven.plugin.Mojo;

class SurefireHook implements MojoInterceptor {
    private static final String SUREFIRE_PLUGIN_CLASS = "org.apache.maven.plugin.surefire.SurefirePlugin";

    @Override
    public void apply(MojoContext<Mojo> ctx) {
        if (!MojoClasses.isClass(SUREFIRE_PLUGIN_CLASS, ctx.getSource().getClass())) {
            return;
        }
        if (!PluginRequirement.SUREFIRE.supports(ctx.getMojoExecution().getVersion())) {
            ctx.outputs().notCacheable(PluginRequirement.SUREFIRE.describeRequirement());
            return;
        }
        if (ctx.getSource().getClass().getName().equals(SUREFIRE_PLUGIN_CLASS)) {
            ctx.outputs().clearIfNotSupported();
        }
    }
}
