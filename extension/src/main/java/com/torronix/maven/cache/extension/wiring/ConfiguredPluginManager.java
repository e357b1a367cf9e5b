/*
 * Concrete plugin manager that adds nothing to DelegatingPluginManager. It only hands the goal
 * executor, enablement switch, delegate provider and configuration transformers to the base
 * constructor, which keeps them for use when mojos are configured.
 */
package com.torronix.maven.cache.extension.wiring;

import com.google.inject.Provider;
import com.torronix.maven.common.configuration.Enablement;
import com.torronix.maven.goal.GoalExecutor;

import java.util.List;

import org.apache.maven.plugin.MavenPluginManager;

public final class ConfiguredPluginManager extends DelegatingPluginManager {

	public ConfiguredPluginManager(
        Provider<GoalExecutor> goalExecutor,
        Enablement enablement,
        Provider<? extends MavenPluginManager> delegate,
        Provider<List<MojoConfigurationTransformer>> mojoConfigurationTransformers
    ) {
		super(goalExecutor, enablement, delegate, mojoConfigurationTransformers);
	}

}
