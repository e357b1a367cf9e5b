/*
 * Concrete plugin manager that inherits the mojo wrapping and forwarding of
 * DelegatingPluginManager. It also passes checkPrerequisites straight to the delegate, resolving
 * the delegate through its provider on each call.
 */
package com.torronix.maven.cache.extension.wiring;

import com.google.inject.Provider;
import com.torronix.maven.common.configuration.Enablement;
import com.torronix.maven.goal.GoalExecutor;
import com.torronix.obfuscation.KeepMethodNames;

import java.util.List;

import org.apache.maven.plugin.MavenPluginManager;
import org.apache.maven.plugin.PluginIncompatibleException;
import org.apache.maven.plugin.descriptor.PluginDescriptor;

/**
 * Delegating plugin manager that also forwards {@code checkPrerequisites}.
 */
@KeepMethodNames
public final class PrerequisitesPluginManager extends DelegatingPluginManager {

    public PrerequisitesPluginManager(
        Provider<GoalExecutor> goalExecutor,
        Enablement enablement,
        Provider<? extends MavenPluginManager> delegate,
        Provider<List<MojoConfigurationTransformer>> mojoConfigurationTransformers
    ) {
        super(goalExecutor, enablement, delegate, mojoConfigurationTransformers);
    }

    /**
     * No checks of its own: any PluginIncompatibleException comes from the delegate unchanged.
     */
    @Override
    public void checkPrerequisites(PluginDescriptor pluginDescriptor) throws PluginIncompatibleException {
        delegate.get().checkPrerequisites(pluginDescriptor);
    }
}
