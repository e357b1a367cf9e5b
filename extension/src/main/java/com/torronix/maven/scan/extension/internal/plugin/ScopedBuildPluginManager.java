/*
 * Implements Maven's BuildPluginManager by passing descriptor and realm lookups to
 * MavenPluginManager and running each mojo under temporary thread and session state. executeMojo
 * sets the plugin realm as the context class loader, enters the scope, and puts the current
 * session into LegacySupport. A finally block releases the mojo, exits the scope and restores the
 * previous loader and session. The injected listeners are folded into one composite, which is
 * notified before execution, after success, and on each failure path that it handles. Most
 * failures are wrapped in PluginExecutionException, with a dump of the plugin realm added for
 * class-loading and type problems.
 */
package com.torronix.maven.scan.extension.internal.plugin;

import com.google.inject.Inject;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collection;
import java.util.List;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.execution.MojoExecutionEvent;
import org.apache.maven.execution.MojoExecutionListener;
import org.apache.maven.execution.scope.internal.MojoExecutionScope;
import org.apache.maven.model.Plugin;
import org.apache.maven.plugin.BuildPluginManager;
import org.apache.maven.plugin.InvalidPluginDescriptorException;
import org.apache.maven.plugin.LegacySupport;
import org.apache.maven.plugin.MavenPluginManager;
import org.apache.maven.plugin.Mojo;
import org.apache.maven.plugin.MojoExecution;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.MojoNotFoundException;
import org.apache.maven.plugin.PluginConfigurationException;
import org.apache.maven.plugin.PluginContainerException;
import org.apache.maven.plugin.PluginDescriptorParsingException;
import org.apache.maven.plugin.PluginExecutionException;
import org.apache.maven.plugin.PluginManagerException;
import org.apache.maven.plugin.PluginNotFoundException;
import org.apache.maven.plugin.PluginResolutionException;
import org.apache.maven.plugin.descriptor.MojoDescriptor;
import org.apache.maven.plugin.descriptor.PluginDescriptor;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.classworlds.realm.ClassRealm;
import org.eclipse.aether.RepositorySystemSession;
import org.eclipse.aether.repository.RemoteRepository;

/**
 * Executes mojos inside the mojo execution scope, seeded with the current {@link MavenProject} and
 * {@link MojoExecution}.
 */
@SuppressFBWarnings(
    value = {"DM_DEFAULT_ENCODING"},
    justification = "All conversions are done with system encoding"
)
public final class ScopedBuildPluginManager implements PluginManagerHook, BuildPluginManager {

    private final MavenPluginManager pluginManager;
    private final LegacySupport legacySupport;
    private final MojoExecutionScope mojoScope;
    private final MojoExecutionListener listener;

    @Inject
    public ScopedBuildPluginManager(
        MavenPluginManager mavenPluginManager,
        LegacySupport legacySupport,
        MojoExecutionScope scope,
        List<MojoExecutionListener> mojoExecutionListeners
    ) {
        this.pluginManager = mavenPluginManager;
        this.legacySupport = legacySupport;
        this.mojoScope = scope;
        // All later notifications go through this one composite, in the order of the injected
        // list.
        this.listener = new CompositeMojoExecutionListener(mojoExecutionListeners);
    }

    @Override
    public PluginDescriptor loadPlugin(
        Plugin plugin, List<RemoteRepository> repositories, RepositorySystemSession session
    )
        throws PluginNotFoundException, PluginResolutionException, PluginDescriptorParsingException,
        InvalidPluginDescriptorException {
        return this.pluginManager.getPluginDescriptor(plugin, repositories, session);
    }

    @Override
    public void executeMojo(MavenSession session, MojoExecution mojoExecution)
        throws MojoFailureException, MojoExecutionException, PluginConfigurationException, PluginManagerException {
        // The current project is both seeded into the scope and attached to every wrapped
        // exception and listener event.
        MavenProject project = session.getCurrentProject();
        MojoDescriptor mojoDescriptor = mojoExecution.getMojoDescriptor();
        // Stays null when getConfiguredMojo throws, so the failure events and releaseMojo below
        // then receive a null mojo.
        Mojo plugin = null;
        ClassRealm pluginRealm;
        try {
            // The realm is resolved before any thread, scope or session state changes, so a
            // resolution failure is wrapped and thrown with nothing to undo.
            pluginRealm = this.getPluginRealm(session, mojoDescriptor.getPluginDescriptor());
        } catch (PluginResolutionException e) {
            throw new PluginExecutionException(mojoExecution, project, e);
        }

        // The previous loader and session are saved so the finally block can put them back after
        // the mojo runs.
        ClassLoader oldLookupRealm = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(pluginRealm);
        MavenSession oldSession = this.legacySupport.getSession();
        // Entered outside the try, and the exit in finally is paired with this entry.
        this.mojoScope.enter();

        try {
            this.mojoScope.seed(MavenProject.class, project);
            this.mojoScope.seed(MojoExecution.class, mojoExecution);
            // Runs after seeding, so the project and execution are available in the scope while
            // the mojo is configured.
            plugin = this.pluginManager.getConfiguredMojo(Mojo.class, session, mojoExecution);
            this.legacySupport.setSession(session);

            // A MojoExecutionException thrown by a before or after listener is not caught here. It
            // reaches the outer catch, which tells the failure listeners and rethrows it.
            try {
                MojoExecutionEvent event = new MojoExecutionEvent(session, project, mojoExecution, plugin);
                this.listener.beforeMojoExecution(event);
                plugin.execute();
                this.listener.afterMojoExecutionSuccess(event);
            } catch (ClassCastException e) {
                // ClassCastException is rethrown unwrapped so that the outer ClassCastException
                // handler can add its type-incompatibility message and realm dump.
                throw e;
            } catch (RuntimeException e) {
                // Any other unchecked exception from the listeners or the mojo becomes a
                // PluginExecutionException tied to this execution and project.
                throw new PluginExecutionException(mojoExecution, project, e);
            }

        } catch (PluginContainerException e) {
            // Reached when the mojo cannot be configured. The event then carries a null mojo.
            this.listener.afterExecutionFailure(new MojoExecutionEvent(session, project, mojoExecution, plugin, e));
            throw new PluginExecutionException(mojoExecution, project, e);
        } catch (NoClassDefFoundError e) {
            this.listener.afterExecutionFailure(new MojoExecutionEvent(session, project, mojoExecution, plugin, e));
            throw new PluginExecutionException(mojoExecution, project, buildExecutionFailure(mojoDescriptor, pluginRealm, e, "A required class was missing while executing " + mojoDescriptor.getId() + ": " + e.getMessage()));
        } catch (LinkageError e) {
            this.listener.afterExecutionFailure(new MojoExecutionEvent(session, project, mojoExecution, plugin, e));
            // The message and the realm's display output are collected in memory. toString then
            // decodes them with the same platform default charset that the PrintStream wrote with.
            ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
            PrintStream ps = new PrintStream(os);
            ps.println("An API incompatibility was encountered while executing " + mojoDescriptor.getId() + ": " + e.getClass().getName() + ": " + e.getMessage());
            pluginRealm.display(ps);
            PluginContainerException error = new PluginContainerException(mojoDescriptor, pluginRealm, os.toString(), e);
            throw new PluginExecutionException(mojoExecution, project, error);
        } catch (ClassCastException e) {
            this.listener.afterExecutionFailure(new MojoExecutionEvent(session, project, mojoExecution, plugin, e));
            ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
            PrintStream ps = new PrintStream(os);
            ps.println("A type incompatibility occurred while executing " + mojoDescriptor.getId() + ": " + e.getMessage());
            pluginRealm.display(ps);
            // Unlike the linkage branches, the dump here is passed straight to
            // PluginExecutionException as its message instead of going through a
            // PluginContainerException.
            throw new PluginExecutionException(mojoExecution, project, os.toString(), e);
        } catch (RuntimeException | MojoFailureException | MojoExecutionException e) {
            this.listener.afterExecutionFailure(new MojoExecutionEvent(session, project, mojoExecution, plugin, e));
            // Exceptions the method already declares, and unchecked ones from configuration, are
            // passed on unchanged after the failure listeners run.
            throw e;
        } finally {
            // Runs on every path once the scope has been entered, including configuration failure,
            // when plugin is still null.
            this.pluginManager.releaseMojo(plugin, mojoExecution);
            this.mojoScope.exit();
            Thread.currentThread().setContextClassLoader(oldLookupRealm);
            // Restored last, so the session set after configuration does not outlive this call
            // even when execution throws.
            this.legacySupport.setSession(oldSession);
        }
    }

    // Builds the same message-plus-realm-dump PluginContainerException as the LinkageError branch.
    // The caller supplies the first line.
    private static Exception buildExecutionFailure(MojoDescriptor mojoDescriptor, ClassRealm pluginRealm, Throwable cause, String message) {
        ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
        PrintStream ps = new PrintStream(os);
        ps.println(message);
        pluginRealm.display(ps);
        return new PluginContainerException(mojoDescriptor, pluginRealm, os.toString(), cause);
    }

    @Override
    public ClassRealm getPluginRealm(MavenSession session, PluginDescriptor pluginDescriptor)
        throws PluginResolutionException, PluginManagerException {
        // The realm is cached on the descriptor. It is set up only when absent and is then read
        // back from the descriptor.
        ClassRealm classRealm = pluginDescriptor.getClassRealm();
        if (classRealm != null) {
            return classRealm;
        } else {
            // Null is passed for the three remaining setup arguments.
            this.pluginManager.setupPluginRealm(pluginDescriptor, session, null, null, null);
            return pluginDescriptor.getClassRealm();
        }
    }

    @Override
    public MojoDescriptor getMojoDescriptor(
        Plugin plugin, String goal, List<RemoteRepository> repositories, RepositorySystemSession session
    )
        throws PluginNotFoundException, PluginResolutionException, PluginDescriptorParsingException,
        MojoNotFoundException, InvalidPluginDescriptorException {
        return this.pluginManager.getMojoDescriptor(plugin, goal, repositories, session);
    }

    // Fans each notification out to every listener in iteration order. In the before and success
    // callbacks, a listener that throws stops the loop, and the listeners after it are not called.
    private static final class CompositeMojoExecutionListener implements MojoExecutionListener {
        private final Collection<MojoExecutionListener> listeners;

        CompositeMojoExecutionListener(Collection<MojoExecutionListener> listeners) {
            this.listeners = listeners;
        }

        @Override
        public void beforeMojoExecution(MojoExecutionEvent event) throws MojoExecutionException {
            for (MojoExecutionListener listener : this.listeners) {
                listener.beforeMojoExecution(event);
            }
        }

        @Override
        public void afterMojoExecutionSuccess(MojoExecutionEvent event) throws MojoExecutionException {
            for (MojoExecutionListener listener : this.listeners) {
                listener.afterMojoExecutionSuccess(event);
            }
        }

        @Override
        public void afterExecutionFailure(MojoExecutionEvent event) {
            // This callback declares no checked exception, so only an unchecked exception from a
            // listener can cut the loop short.
            for (MojoExecutionListener listener: this.listeners) {
                listener.afterExecutionFailure(event);
            }
        }
    }
}
