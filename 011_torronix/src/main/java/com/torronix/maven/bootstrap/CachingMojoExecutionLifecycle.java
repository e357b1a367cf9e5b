/*
 * Replaces Maven's plugin-manager components with build-cache-aware and tracing versions when the
 * event spy is initialised. The constructor decides once where the delegate
 * DefaultMavenPluginManager comes from: either the bean located in the container or the injected
 * fallback provider. It wraps that choice in a memoizing provider. init builds the cache-aware
 * MavenPluginManager around that provider, then builds the tracing BuildPluginManager around the
 * cache-aware one, and registers both in the container. The tool version's MODERN_COMPONENTS
 * capability picks the modern or legacy variant of each. afterSessionStart then tries to create
 * the delegate early so later calls reuse it.
 */
package com.torronix.maven.bootstrap;

import com.google.inject.Inject;
import com.google.inject.Key;
import com.google.inject.Provider;
import com.torronix.develocity.agent.maven.lifecycle.spi.MavenLifecycleListener;
import com.torronix.enterprise.version.buildagent.BuildAgentToolVersion;
import com.torronix.enterprise.version.capability.ToolCapability;
import com.torronix.maven.cache.extension.execution.CachingMojoExecutor;
import com.torronix.maven.cache.extension.plugin.CacheAwarePluginManager;
import com.torronix.maven.cache.extension.plugin.LegacyCacheAwarePluginManager;
import com.torronix.maven.cache.extension.plugin.ModernCacheAwarePluginManager;
import com.torronix.maven.cache.extension.plugin.MojoConfigurationTransformer;
import com.torronix.maven.common.configuration.MavenEnablement;
import com.torronix.maven.common.scope.BuildScoped;
import com.torronix.maven.scan.extension.internal.plugin.LegacyTracingBuildPluginManager;
import com.torronix.maven.scan.extension.internal.plugin.ModernTracingBuildPluginManager;
import com.torronix.nullability.Nullable;

import java.lang.annotation.Annotation;
import java.util.Iterator;
import java.util.List;

import org.apache.maven.MavenExecutionException;
import org.apache.maven.eventspy.EventSpy;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.execution.MojoExecutionListener;
import org.apache.maven.execution.scope.internal.MojoExecutionScope;
import org.apache.maven.plugin.BuildPluginManager;
import org.apache.maven.plugin.LegacySupport;
import org.apache.maven.plugin.MavenPluginManager;
import org.apache.maven.plugin.internal.DefaultMavenPluginManager;
import org.codehaus.plexus.DefaultPlexusContainer;
import org.codehaus.plexus.component.repository.exception.ComponentLookupException;
import org.eclipse.sisu.BeanEntry;
import org.eclipse.sisu.inject.MutableBeanLocator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This execution listener provides a {@link CacheAwarePluginManager}
 */
@BuildScoped
public class CachingMojoExecutionLifecycle implements MavenLifecycleListener {

    private static final Logger logger = LoggerFactory.getLogger(CachingMojoExecutionLifecycle.class);

    private final DefaultPlexusContainer container;
    /**
     * Always a MemoizingProvider, so once a delegate has been created every later get returns that
     * same instance.
     */
    private final Provider<DefaultMavenPluginManager> pluginManagerProvider;
    private final Provider<CachingMojoExecutor> cachingMojoExecutor;
    private final MavenEnablement enablement;
    private final LegacySupport legacySupport;
    private final MojoExecutionScope mojoExecutionScope;
    private final List<MojoExecutionListener> mojoExecutionListeners;
    private final BuildAgentToolVersion buildAgentToolVersion;
    /**
     * Kept as a provider and handed on as is; this class never calls get on it.
     */
    private final Provider<List<MojoConfigurationTransformer>> mojoConfigurationTransformers;

    @Inject
    public CachingMojoExecutionLifecycle(
        DefaultPlexusContainer container,
        Provider<DefaultMavenPluginManager> mavenPluginManagerProvider,
        Provider<CachingMojoExecutor> cachingExecutor,
        MavenEnablement enablement,
        LegacySupport legacySupport,
        MojoExecutionScope mojoExecutionScope,
        List<MojoExecutionListener> mojoExecutionListeners,
        BuildAgentToolVersion buildAgentToolVersion,
        Provider<List<MojoConfigurationTransformer>> mojoConfigurationTransformers
    ) {
        this.container = container;
        // The container lookup runs here at construction, but the delegate itself is only created
        // by the first get, which afterSessionStart triggers.
        this.pluginManagerProvider = new MemoizingProvider<>(resolvePluginManager(container, buildAgentToolVersion, mavenPluginManagerProvider));
        this.cachingMojoExecutor = cachingExecutor;
        this.enablement = enablement;
        this.legacySupport = legacySupport;
        this.mojoExecutionScope = mojoExecutionScope;
        this.mojoExecutionListeners = mojoExecutionListeners;
        this.buildAgentToolVersion = buildAgentToolVersion;
        this.mojoConfigurationTransformers = mojoConfigurationTransformers;
    }

    // Uses the plugin manager bound in the container, unless none is bound
    // or it is Maven's own DefaultMavenPluginManager; the fallback is used then.
    private static Provider<DefaultMavenPluginManager> resolvePluginManager(
        DefaultPlexusContainer container,
        BuildAgentToolVersion buildAgentToolVersion,
        Provider<DefaultMavenPluginManager> fallbackPluginManagerProvider
    ) {
        // Without the PLUGIN_MANAGER_LOOKUP capability the container is never queried and the
        // final return hands back the fallback.
        if (buildAgentToolVersion.supports(ToolCapability.PLUGIN_MANAGER_LOOKUP)) {
            try {
                // Only the first located entry is considered; an empty result falls through to the
                // fallback at the end.
                Iterator<? extends BeanEntry<Annotation, DefaultMavenPluginManager>> beanIterator = container
                    .lookup(MutableBeanLocator.class)
                    .locate(Key.get(DefaultMavenPluginManager.class))
                    .iterator();
                if (beanIterator.hasNext()) {
                    BeanEntry<Annotation, DefaultMavenPluginManager> beanEntry = beanIterator.next();
                    final Class<? extends DefaultMavenPluginManager> implementationClass = beanEntry.getImplementationClass();
                    // Class names are compared rather than Class objects, so any class named like
                    // Maven's own manager counts as the default. A null implementation class is
                    // treated as a replacement, and its bean is used.
                    if (implementationClass != null
                        && DefaultMavenPluginManager.class.getName().equals(implementationClass.getName())) {
                        return fallbackPluginManagerProvider;
                    }
                    // The method reference defers creating the bean until get is called; the
                    // memoizing wrapper keeps the first successful result.
                    return beanEntry::getValue;
                }
            } catch (ComponentLookupException e) {
                // Reached when the container cannot look up the bean locator.
                return fallbackPluginManagerProvider;
            }
        }
        return fallbackPluginManagerProvider;
    }

    /**
     * Caches the first non-null value from its delegate. A null result or an exception stores
     * nothing, so the next get asks the delegate again; afterSessionStart relies on this.
     */
    private static class MemoizingProvider<T> implements Provider<T> {
        private final Provider<T> delegate;
        @Nullable
        private T value;

        MemoizingProvider(Provider<T> delegate) {
            this.delegate = delegate;
        }

        @Override
        public synchronized T get() {
            if (value == null) {
                value = delegate.get();
            }
            return value;
        }
    }

    @Override
    public void init(EventSpy.Context context) throws Exception {
        // The same capability check picks both this manager and the tracing manager below, so
        // modern and legacy variants are never mixed.
        CacheAwarePluginManager cacheAwarePluginManager = this.buildAgentToolVersion.supports(ToolCapability.MODERN_COMPONENTS)
            ? new ModernCacheAwarePluginManager(cachingMojoExecutor, enablement, pluginManagerProvider, mojoConfigurationTransformers)
            : new LegacyCacheAwarePluginManager(cachingMojoExecutor, enablement, pluginManagerProvider, mojoConfigurationTransformers);
        // Registered as MavenPluginManager under an empty hint. It must be built first, because
        // the tracing manager is given this same instance.
        container.addComponent(cacheAwarePluginManager, MavenPluginManager.class, "");

        // Replace Maven's BuildPluginManager component
        BuildPluginManager tracingPluginManager = this.buildAgentToolVersion.supports(ToolCapability.MODERN_COMPONENTS)
            ? new ModernTracingBuildPluginManager(cacheAwarePluginManager, legacySupport, mojoExecutionScope, mojoExecutionListeners)
            : new LegacyTracingBuildPluginManager(cacheAwarePluginManager, legacySupport, mojoExecutionScope, mojoExecutionListeners);
        // From here on, the container's BuildPluginManager role resolves to the tracing manager,
        // which holds the cache-aware manager created above.
        container.addComponent(tracingPluginManager, BuildPluginManager.class, "");
    }

    @SuppressWarnings({"RedundantThrows"})
    @Override
    public void afterSessionStart(MavenSession session) throws MavenExecutionException {
        // Resolve the plugin manager eagerly; on failure, resolution is deferred to first use.
        try {
            // The return value is discarded; the call only fills the memoizing provider's cache.
            // Only RuntimeException is caught, so an Error still propagates.
            this.pluginManagerProvider.get();
        } catch (RuntimeException e) {
            logger.debug("Could not eagerly resolve the delegate Maven plugin manager, deferring to first use", e);
        }
    }

}
