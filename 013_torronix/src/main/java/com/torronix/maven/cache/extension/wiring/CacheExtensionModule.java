/*
 * Guice wiring for the build cache extension. It binds the hashing, tar packing and
 * file-permission implementations, a shared weak string interner, the goal executor and the
 * configuration reader. It also registers a configuration-validating project listener and installs
 * the feature modules. Two provider methods build the objects that need runtime inputs: a build
 * cache API made from the extension configuration, and a per-project configuration. That
 * configuration reads project settings through the bound reader and combines them with the API,
 * the Maven project and the session.
 */
package com.torronix.maven.cache.extension.wiring;

import com.google.inject.Provides;
import com.google.inject.TypeLiteral;
import com.torronix.develocity.agent.maven.cache.extension.internal.api.DefaultBuildCacheApi;
import com.torronix.maven.cache.extension.config.ConfigurationValidatingProjectListener;
import com.torronix.maven.cache.extension.core.CoreModule;
import com.torronix.maven.cache.extension.features.FeaturesModule;
import com.torronix.maven.cache.extension.fingerprinting.CalculateCacheKeyResult;
import com.torronix.maven.cache.extension.goals.GoalExecutor;
import com.torronix.maven.cache.extension.projectconfig.ProjectConfigurationFactory;
import com.torronix.maven.cache.extension.projectconfig.ProjectConfigurationModule;
import com.torronix.maven.cache.extension.services.ServicesModule;
import com.torronix.maven.common.configuration.DevelocityProjectConfiguration;
import com.torronix.maven.common.configuration.MavenExtensionConfiguration;
import com.torronix.maven.common.configuration.ProjectXmlConfigurationReader;
import com.torronix.maven.common.scopes.ExtensionComponent;
import com.torronix.maven.common.scopes.ExtensionModule;
import com.torronix.maven.common.scopes.ProjectComponent;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.Interner;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.Interners;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.execution.ProjectExecutionListener;
import org.apache.maven.project.MavenProject;
import org.gradle.caching.internal.packaging.impl.FilePermissionAccess;
import org.gradle.caching.internal.packaging.impl.TarPackerFileSystemSupport;
import org.gradle.internal.hash.DefaultStreamHasher;
import org.gradle.internal.hash.StreamHasher;

public class CacheExtensionModule extends ExtensionModule {

    @Override
    protected void configure() {
        // These three implementations are scoped with ExtensionComponent rather than per project.
        bind(StreamHasher.class).to(DefaultStreamHasher.class).in(ExtensionComponent.class);
        bind(TarPackerFileSystemSupport.class).to(DefaultTarPackerFileSystemSupport.class).in(ExtensionComponent.class);
        bind(FilePermissionAccess.class).to(DefaultFilePermissionAccess.class).in(ExtensionComponent.class);

        // The anonymous TypeLiteral subclass keeps the generic type, so only Interner<String>
        // injection points receive this single weak interner instance. Weak references let
        // interned strings be collected once nothing else holds them.
        bind(new TypeLiteral<Interner<String>>() {
        }).toInstance(Interners.newWeakInterner());

        // GoalExecutor is scoped per project, unlike the ExtensionComponent bindings above.
        bind(GoalExecutor.class).in(ProjectComponent.class);
        bind(ProjectXmlConfigurationReader.class);

        // Registers ConfigurationValidatingProjectListener under ProjectExecutionListener through
        // the base module's addBinding.
        addBinding(ProjectExecutionListener.class, ConfigurationValidatingProjectListener.class);

        install(new CoreModule());
        install(new ServicesModule());
        install(new CalculateCacheKeyResult());
        install(new FeaturesModule());
        install(new ProjectConfigurationModule());
    }

    /**
     * Scoped with ProjectComponent, so the MavenProject and MavenSession it receives belong to the
     * project being built. The build cache API it receives comes from the ExtensionComponent
     * provider below.
     */
    @ProjectComponent
    @Provides
    static DevelocityProjectConfiguration provideCacheConfiguration(
        DefaultBuildCacheApi buildCacheApi,
        ProjectXmlConfigurationReader configurationReader,
        MavenProject project,
        MavenSession session
    ) {
        return new ProjectConfigurationFactory(configurationReader)
            .create(buildCacheApi, project, session);
    }

    @ExtensionComponent
    @Provides
    static DefaultBuildCacheApi provideBuildCacheApi(MavenExtensionConfiguration configuration) {
        return new DefaultBuildCacheApi(configuration.getBuildCache());
    }
}
