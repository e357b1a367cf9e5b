/*
 * Guice bindings for the configuration package. Injecting Configuration gives the read-only view
 * and injecting MutableConfiguration gives the writable one. The provider methods take the access
 * key and directory groups from the bound Configuration so they can be injected directly.
 */
package com.torronix.maven.common.configuration;

import com.google.inject.Provides;

public class ConfigurationModule extends com.torronix.maven.common.inject.ExtensionModule {

    protected void configure() {
        bind(StorageDirectoryProvider.class).to(DefaultStorageDirectoryProvider.class);
        register(DefaultStorageDirectoryProvider.class);

        bind(Configuration.class).to(ReadOnlyConfiguration.class);
        bind(MutableConfiguration.class).to(DefaultMutableConfiguration.class);

        register(ConfigurationService.class);
    }

    @Provides
    static Configuration.AccessKeySettings provideCacheConfiguration(Configuration configuration) {
        return configuration.getAccessKeySettings();
    }

    @Provides
    static Configuration.DirectorySettings provideEnterpriseConfiguration(Configuration configuration) {
        return configuration.getDirectorySettings();
    }

}
