/*
 * Wraps another MavenPluginManager so Maven still loads, configures and releases mojos as usual,
 * while the execution of each configured mojo can be redirected. Before a mojo is configured, its
 * execution's XML configuration passes through each transformer in turn. After the delegate
 * returns the mojo, and when the extension is enabled, the mojo is hidden behind a dynamic proxy
 * whose execute call goes to the GoalExecutor. Every other method forwards to the delegate, which
 * is looked up through its provider on each call rather than held directly.
 */
package com.torronix.maven.cache.extension.wiring;

import com.google.inject.Provider;
import com.torronix.maven.cache.extension.goals.Mojos;
import com.torronix.maven.common.configuration.Enablement;
import com.torronix.maven.common.mojo.ExecutionContext;
import com.torronix.maven.extension.internal.dep.org.apache.commons.lang3.ClassUtils;
import com.torronix.maven.goal.GoalExecutor;

import java.lang.reflect.Proxy;
import java.util.List;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.model.Plugin;
import org.apache.maven.plugin.ExtensionRealmCache;
import org.apache.maven.plugin.InvalidPluginDescriptorException;
import org.apache.maven.plugin.MavenPluginManager;
import org.apache.maven.plugin.Mojo;
import org.apache.maven.plugin.MojoExecution;
import org.apache.maven.plugin.MojoNotFoundException;
import org.apache.maven.plugin.PluginConfigurationException;
import org.apache.maven.plugin.PluginContainerException;
import org.apache.maven.plugin.PluginDescriptorParsingException;
import org.apache.maven.plugin.PluginIncompatibleException;
import org.apache.maven.plugin.PluginManagerException;
import org.apache.maven.plugin.PluginResolutionException;
import org.apache.maven.plugin.descriptor.MojoDescriptor;
import org.apache.maven.plugin.descriptor.PluginDescriptor;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.eclipse.aether.RepositorySystemSession;
import org.eclipse.aether.graph.DependencyFilter;
import org.eclipse.aether.repository.RemoteRepository;

/**
 * Wraps {@link MavenPluginManager} in order to enhance the loaded Mojos.
 */
public abstract class DelegatingPluginManager implements MavenPluginManager {

    private final Provider<GoalExecutor> goalExecutor;
    private final Enablement enablement;
    /**
     * Protected so subclasses can forward interface methods this class does not override, as
     * PrerequisitesPluginManager does.
     */
    protected final Provider<? extends MavenPluginManager> delegate;
    /**
     * Resolved on every getConfiguredMojo call, so the list in effect at that moment is used.
     */
    private final Provider<List<MojoConfigurationTransformer>> mojoConfigurationTransformers;

    public DelegatingPluginManager(
        Provider<GoalExecutor> goalExecutor,
        Enablement enablement,
        Provider<? extends MavenPluginManager> delegate,
        Provider<List<MojoConfigurationTransformer>> mojoConfigurationTransformers
    ) {
        this.goalExecutor = goalExecutor;
        this.enablement = enablement;
        this.delegate = delegate;
        this.mojoConfigurationTransformers = mojoConfigurationTransformers;
    }

    @Override
    public <T> T getConfiguredMojo(Class<T> mojoInterface, MavenSession session, MojoExecution exec) throws PluginConfigurationException, PluginContainerException {
        // Runs before the delegate configures the mojo, so the delegate reads the already
        // transformed configuration from exec.
        transformMojoConfiguration(exec);

        Object mojo = delegate.get().getConfiguredMojo(mojoInterface, session, exec);

        // Only mojo types are wrapped, and only while enablement reports the extension on;
        // otherwise the delegate's object is returned as it is.
        if (Mojos.isMojoType(mojoInterface) && enablement.isEnabled()) {
            // The proxy implements every interface of the mojo's class and its superclasses, so
            // the cast succeeds whenever mojoInterface is one of them.
            return mojoInterface.cast(createProxy(mojo, exec, session));
        }

        return (T) mojo;
    }

    private void transformMojoConfiguration(MojoExecution exec) {
        // Transformers run in list order, each receiving the configuration left by the previous
        // one. For transformers A then B, B sees A's output and exec ends up holding B's result.
        for (MojoConfigurationTransformer configurationTransformer : mojoConfigurationTransformers.get()) {
            Xpp3Dom configuration = configurationTransformer.transform(exec, exec.getConfiguration());
            exec.setConfiguration(configuration);
        }
    }

    private Object createProxy(Object mojo, MojoExecution exec, MavenSession session) {
        // The proxy is defined in the mojo's own class loader, so the interfaces it implements
        // resolve to the same classes the plugin uses.
        return Proxy.newProxyInstance(
            mojo.getClass().getClassLoader(),
            ClassUtils.getAllInterfaces(mojo.getClass()).toArray(new Class[0]),
            (proxy, method, args) -> {
                // Calls to execute go to the goal executor together with the real mojo instead of
                // running the mojo directly. The context takes the session's current project at
                // call time, and null is returned because execute is void.
                if (Mojos.isExecuteMethod(method)) {
                    ExecutionContext context = ExecutionContext.create(session.getCurrentProject(), exec, session);
                    goalExecutor.get().execute((Mojo) mojo, context);
                    return null;
                } else {
                    // All other calls, such as getLog or setLog, reach the real mojo through
                    // reflection.
                    return method.invoke(mojo, args);
                }
            }
        );
    }

    @Override
    public PluginDescriptor getPluginDescriptor(Plugin plugin, List<RemoteRepository> repositories, RepositorySystemSession session) throws PluginResolutionException, PluginDescriptorParsingException, InvalidPluginDescriptorException {
        return delegate.get().getPluginDescriptor(plugin, repositories, session);
    }

    @Override
    public MojoDescriptor getMojoDescriptor(Plugin plugin, String goal, List<RemoteRepository> repositories, RepositorySystemSession session) throws MojoNotFoundException, PluginResolutionException, PluginDescriptorParsingException, InvalidPluginDescriptorException {
        return delegate.get().getMojoDescriptor(plugin, goal, repositories, session);
    }

    @Override
    public void setupPluginRealm(PluginDescriptor pluginDescriptor, MavenSession session, ClassLoader parent, List<String> imports, DependencyFilter filter) throws PluginResolutionException, PluginContainerException {
        delegate.get().setupPluginRealm(pluginDescriptor, session, parent, imports, filter);
    }

    @Override
    public void releaseMojo(Object mojo, MojoExecution exec) {
        delegate.get().releaseMojo(mojo, exec);
    }

    @Override
    public ExtensionRealmCache.CacheRecord setupExtensionsRealm(MavenProject project, Plugin plugin, RepositorySystemSession session) throws PluginManagerException {
        return delegate.get().setupExtensionsRealm(project, plugin, session);
    }

    @Override
    public void checkRequiredMavenVersion(PluginDescriptor pluginDescriptor) throws PluginIncompatibleException {
        delegate.get().checkRequiredMavenVersion(pluginDescriptor);
    }
}
