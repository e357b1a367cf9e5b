/*
 * Mutable counterpart of the project-level normalization settings. As in the extension
 * configuration, each getter is overridden with a covariant sub-interface that adds setters, so
 * getNormalization().getRuntimeClassPath().getMetaInf() yields an object whose ignore lists and
 * flags can be set directly.
 */
package com.torronix.maven.common.configuration;

import com.torronix.obfuscation.KeepMethodNames;

import java.util.List;

@KeepMethodNames
public interface NormalizationConfiguration extends DevelocityProjectConfiguration {

	@Override
	NormalizationSpecConfiguration getNormalization();

	@KeepMethodNames
	interface NormalizationSpecConfiguration extends DevelocityProjectConfiguration.NormalizationSpecConfigurationBase {

		@Override
		RuntimeClassPathNormalizationConfiguration getRuntimeClassPath();

		@Override
		SystemPropertiesNormalizationConfiguration getSystemProperties();

		@KeepMethodNames
		interface RuntimeClassPathNormalizationConfiguration extends NormalizationSpecConfigurationBase.RuntimeClassPathNormalizationConfigurationBase {

			void setIgnoredFiles(List<String> ignoredFiles);

			@Override
			MetaInfNormalizationConfiguration getMetaInf();

			/**
			 * Unlike the other sections, this list uses the base type
			 * PropertiesNormalizationConfigurationBase, so its entries get no setter-bearing
			 * sub-interface in this file.
			 */
			void setPropertiesNormalizations(List<PropertiesNormalizationConfigurationBase> propertiesNormalizations);

			@KeepMethodNames
			interface MetaInfNormalizationConfiguration extends NormalizationSpecConfigurationBase.RuntimeClassPathNormalizationConfigurationBase.MetaInfNormalizationConfigurationBase {

				void setIgnoredAttributes(List<String> ignoredAttributes);

				void setIgnoredProperties(List<String> ignoredProperties);

				/**
				 * ignoreManifest and ignoreCompletely are independent flags, each with its own
				 * setter.
				 */
				void setIgnoreManifest(boolean ignoreManifest);

				void setIgnoreCompletely(boolean ignoreCompletely);
			}

		}

		@KeepMethodNames
		interface SystemPropertiesNormalizationConfiguration extends SystemPropertiesNormalizationConfigurationBase {

			void setIgnoredKeys(List<String> ignoredKeys);
		}

	}

}
