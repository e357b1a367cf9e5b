/*
 * Top-level dependency-injection module for the Maven extension. It always installs the core build
 * scan module and, unless the current installation mode is minimal, also installs the common,
 * build cache, build scan and test distribution modules plus an event spy. It also provides the
 * singleton public API object, building it from the build scan API, the build cache API and the
 * storage directory provider, and registers it with the Plexus container so that components
 * resolved through Plexus find the same instance.
 */
package com.torronix.maven.extension;

import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.torronix.maven.a.a.a.BuildCacheApiImpl;
import com.torronix.maven.cache.extension.module.BuildCacheModule;
import com.torronix.maven.common.CommonModule;
import com.torronix.maven.common.InstallationMode;
import com.torronix.maven.common.configuration.StorageDirectoryProvider;
import com.torronix.maven.common.inject.AbstractExtensionModule;
import com.torronix.maven.entrypoint.GradleEnterpriseApiImpl;
import com.torronix.maven.entrypoint.GradleEnterpriseEventSpy;
import com.torronix.maven.extension.api.GradleEnterpriseApi;
import com.torronix.maven.scan.extension.BuildScanCoreModule;
import com.torronix.maven.scan.extension.BuildScanModule;
import com.torronix.maven.scan.extension.internal.api.LifecycleAwareBuildScanApi;
import com.torronix.maven.testdistribution.extension.TestDistributionModule;

import javax.inject.Named;

import org.codehaus.plexus.PlexusContainer;

@Named
public class MavenExtensionModule extends AbstractExtensionModule {

    protected void configure() {
        install(new BuildScanCoreModule());

        // In minimal mode only the core module is bound, so every binding made by the other four
        // modules, and the event spy, is absent.
        if (InstallationMode.CURRENT.isMinimal()) {
            // only the core build scan module is installed
        } else {
            install(new CommonModule());
            install(new BuildCacheModule());
            install(new BuildScanModule());
            install(new TestDistributionModule());
            bindEventSpy(GradleEnterpriseEventSpy.class);
        }
    }

    @Provides
    @Singleton
    public GradleEnterpriseApi provideGradleEnterpriseApi(PlexusContainer container,
                                                          LifecycleAwareBuildScanApi lifecycleAwareBuildScanApi,
                                                          BuildCacheApiImpl buildCacheApi,
                                                          StorageDirectoryProvider storageDirectoryProvider) {
        GradleEnterpriseApiImpl defaultGradleEnterpriseApi = new GradleEnterpriseApiImpl(lifecycleAwareBuildScanApi, buildCacheApi, storageDirectoryProvider);
        // Registering under the API interface with a null hint makes this instance reachable
        // through Plexus lookups as well as Guice injection; since the provider is a singleton,
        // the registration happens once per injector.
        container.addComponent(defaultGradleEnterpriseApi, GradleEnterpriseApi.class, null);
        return defaultGradleEnterpriseApi;
    }

}
