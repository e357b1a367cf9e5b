/*
 * Writable counterpart of BaseNormalizationConfig, built the same way: each nested interface
 * extends its base twin, adds list or boolean setters, and narrows its getters. As a result,
 * getNormalization().getRuntimeClassPath().getMetaInf() reaches a section that can be set.
 */
package com.torronix.maven.common.configuration;

import com.torronix.obfuscation.KeepMethodNames;

import java.util.List;

@KeepMethodNames
public interface NormalizationConfig extends BaseNormalizationConfig {

    @Override
    NormalizationSettings getNormalization();

    @KeepMethodNames
    interface NormalizationSettings extends BaseNormalizationConfig.NormalizationSettings {

        @Override
        RuntimeClassPathNormalization getRuntimeClassPath();

        @Override
        SystemPropertiesNormalization getSystemProperties();

        @KeepMethodNames
        interface RuntimeClassPathNormalization extends BaseNormalizationConfig.NormalizationSettings.RuntimeClassPathNormalization {

            void setIgnoredFiles(List<String> ignoredPaths);

            @Override
            MetaInfNormalization getMetaInf();

            /**
             * Elements are typed as the base PropertiesNormalization, because no writable subtype
             * is declared for them here.
             */
            void setPropertiesNormalizations(List<BaseNormalizationConfig.NormalizationSettings.RuntimeClassPathNormalization.PropertiesNormalization> propertiesNormalizations);

            /**
             * Two list setters, for attribute names and property names, sit next to two
             * independent boolean switches.
             */
            @KeepMethodNames
            interface MetaInfNormalization extends BaseNormalizationConfig.NormalizationSettings.RuntimeClassPathNormalization.MetaInfNormalization {

                void setIgnoredAttributes(List<String> ignoredAttributes);

                void setIgnoredProperties(List<String> ignoredProperties);

                void setIgnoreManifest(boolean ignoreManifest);

                void setIgnoreCompletely(boolean ignoreCompletely);
            }
        }

        @KeepMethodNames
        interface SystemPropertiesNormalization extends BaseNormalizationConfig.NormalizationSettings.SystemPropertiesNormalization {

            /**
             * System property normalization exposes only the list of keys to ignore.
             */
            void setIgnoredKeys(List<String> ignoredKeys);
        }
    }
}
