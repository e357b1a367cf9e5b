package com.torronix.maven.cache.extension.services;

import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.TypeLiteral;
import com.torronix.maven.cache.build.BuildCacheModule;
import com.torronix.maven.cache.core.build.remote.RemoteBuildCacheServiceFactory;
import com.torronix.maven.cache.extension.wiring.ConfiguredPluginManager;
import com.torronix.maven.cache.extension.wiring.DefaultFilePermissionAccess;
import com.torronix.maven.cache.extension.wiring.DefaultTarPackerFileSystemSupport;
import com.torronix.maven.cache.extension.wiring.MojoConfigurationTransformer;
import com.torronix.maven.common.configuration.Enablement;
import com.torronix.maven.common.inject.BindingModule;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.Interner;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.Interners;
import com.torronix.maven.extraction.ExtractionModule;
import com.torronix.maven.filehash.CacheModule;
import com.torronix.maven.fingerprint.FingerprintCacheModule;
import com.torronix.maven.goal.GoalExecutor;

import java.util.List;

import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.apache.maven.plugin.MavenPluginManager;
import org.apache.maven.plugin.internal.DefaultMavenPluginManager;
import org.gradle.caching.internal.packaging.impl.FilePermissionAccess;
import org.gradle.caching.internal.packaging.impl.TarPackerFileSystemSupport;
import org.gradle.internal.hash.DefaultStreamHasher;
import org.gradle.internal.hash.StreamHasher;

/**
 * The goal execution pipeline and the goal build cache: the build cache session, the extraction of
 * goal inputs and outputs, file hashing and the fingerprint cache, and the plugin manager that
 * sends each mojo's execute to the GoalExecutor.
 */
public class ServicesModule extends BindingModule {

    @Override
    protected void configure() {
        bind(StreamHasher.class).to(DefaultStreamHasher.class).in(Scopes.SINGLETON);
        bind(TarPackerFileSystemSupport.class).to(DefaultTarPackerFileSystemSupport.class).in(Scopes.SINGLETON);
        bind(FilePermissionAccess.class).to(DefaultFilePermissionAccess.class).in(Scopes.SINGLETON);
        // A single weak interner serves the whole injector, so interned strings can be collected
        // once no caller holds them.
        bind(new TypeLiteral<Interner<String>>() {
        }).toInstance(Interners.newWeakInterner());
        bind(RemoteBuildCacheServiceFactory.class);

        install(new BuildCacheModule());
        install(new ExtractionModule());
        install(new CacheModule());
        install(new FingerprintCacheModule());
    }

    /**
     * Takes the place of Maven's own plugin manager, which it wraps.
     */
    @Provides
    @Singleton
    @Named("default")
    MavenPluginManager createPluginManager(
        Provider<GoalExecutor> goalExecutor,
        Provider<Enablement> enablement,
        Provider<DefaultMavenPluginManager> delegate,
        Provider<List<MojoConfigurationTransformer>> mojoConfigurationTransformers
    ) {
        // The extension's event spy takes the plugin manager, so its enablement is read when a mojo
        // is looked up rather than when the plugin manager is created.
        return new ConfiguredPluginManager(goalExecutor::get, () -> enablement.get().isEnabled(), delegate::get, mojoConfigurationTransformers::get);
    }
}
