/*
 * Runs single Maven mojos and serves plugin and mojo descriptor lookups by delegating to
 * MavenPluginManager. executeMojo gets the plugin's class realm through getPluginRealm, makes it
 * the thread's context class loader and seeds the mojo execution scope. It then obtains a
 * configured mojo, wrapping Maven 4 API mojos in MojoV4Adapter, and runs it between
 * CompositeListener callbacks. Failures caught by the outer handlers are passed to the listeners
 * and rethrown, several of them as PluginExecutionException carrying a dump of the realm. A
 * finally block restores the class loader, the legacy session and the scope.
 */
package com.torronix.maven.scan.extension.internal.plugin;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.inject.Named;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collection;
import java.util.List;

import org.apache.maven.api.Project;
import org.apache.maven.api.plugin.Log;
import org.apache.maven.api.plugin.MojoException;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.execution.MojoExecutionEvent;
import org.apache.maven.execution.MojoExecutionListener;
import org.apache.maven.execution.scope.internal.MojoExecutionScope;
import org.apache.maven.internal.impl.DefaultLog;
import org.apache.maven.internal.impl.DefaultMojoExecution;
import org.apache.maven.internal.impl.InternalMavenSession;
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
import org.slf4j.LoggerFactory;

@Named
@Singleton
@SuppressFBWarnings(value="DM_DEFAULT_ENCODING", justification="All conversions are done with system encoding")
public class MavenPluginExecutor implements ScanBuildPluginManager,
BuildPluginManager {
    /**
     * Supplies descriptors, plugin realms and configured mojo instances, and releases each mojo
     * after execution.
     */
    private final MavenPluginManager pluginManager;
    private final LegacySupport legacySupport;
    /**
     * Entered and exited around each executeMojo call, so values seeded into it last only for that
     * one execution.
     */
    private final MojoExecutionScope mojoScope;
    /**
     * One listener that fans every callback out to the injected listeners in list order.
     */
    private final MojoExecutionListener listener;

    @Inject
    public MavenPluginExecutor(MavenPluginManager pluginManager, LegacySupport legacySupport, MojoExecutionScope scope, List<MojoExecutionListener> listeners) {
        this.pluginManager = pluginManager;
        this.legacySupport = legacySupport;
        this.mojoScope = scope;
        this.listener = new CompositeListener(listeners);
    }

    /**
     * Delegates straight to the plugin manager; resolution and parsing errors pass through
     * unchanged.
     */
    @Override
    public PluginDescriptor loadPlugin(Plugin plugin, List<RemoteRepository> repositories, RepositorySystemSession session) throws PluginNotFoundException,
    PluginResolutionException,
    PluginDescriptorParsingException,
    InvalidPluginDescriptorException {
        return pluginManager.getPluginDescriptor(plugin, repositories, session);
    }

    /**
     * session.getCurrentProject() is the project the mojo runs against; it is seeded into the
     * scope and named in every wrapped exception.
     */
    @Override
    public void executeMojo(MavenSession session, MojoExecution mojoExecution) throws MojoFailureException,
    MojoExecutionException,
    PluginConfigurationException,
    PluginManagerException {
        MavenProject currentProject = session.getCurrentProject();
        MojoDescriptor mojoDescriptor = mojoExecution.getMojoDescriptor();
        ClassRealm pluginRealm;
        // The realm is resolved before any thread or scope state changes, so a
        // PluginResolutionException here, rewrapped as PluginExecutionException, needs no cleanup.
        try {
            pluginRealm = this.getPluginRealm(session, mojoDescriptor.getPluginDescriptor());
        }
        catch (PluginResolutionException e) {
            throw new PluginExecutionException(mojoExecution, currentProject, e);
        }
        // The mojo runs with the plugin realm as context class loader; the previous state is restored afterwards
        ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(pluginRealm);
        // Captured before anything is changed so the finally block can put back whatever session
        // was active before this call.
        MavenSession oldSession = legacySupport.getSession();
        // Stays null if configuration fails, so failure events and releaseMojo can receive null.
        Mojo mojo = null;
        // Entered outside the try so that the exit in the finally block pairs with it on every
        // path after this point.
        this.mojoScope.enter();
        try {
            // The seeds come before getConfiguredMojo, which runs inside this scope, so the
            // project, execution, log and Maven 4 API views are already in the scope when the mojo
            // is built.
            this.mojoScope.seed(MavenProject.class, currentProject);
            this.mojoScope.seed(MojoExecution.class, mojoExecution);
            // The logger is named after the goal's full name, so this mojo's output is logged
            // under that goal.
            this.mojoScope.seed(Log.class, new DefaultLog(LoggerFactory.getLogger(mojoExecution.getMojoDescriptor().getFullGoalName())));
            // The internal session supplies the Maven 4 API Project for currentProject, seeded
            // next to the legacy MavenProject.
            InternalMavenSession iSession = InternalMavenSession.from(session.getSession());
            this.mojoScope.seed(Project.class, iSession.getProject(currentProject));
            this.mojoScope.seed(org.apache.maven.api.MojoExecution.class, new DefaultMojoExecution(iSession, mojoExecution));
            // Maven 4 API mojos are configured through their own interface and wrapped, so the
            // code below always calls execute on one legacy Mojo type.
            if (mojoDescriptor.isV4Api()) {
                org.apache.maven.api.plugin.Mojo mojoImpl = (org.apache.maven.api.plugin.Mojo)this.pluginManager.getConfiguredMojo(org.apache.maven.api.plugin.Mojo.class, session, mojoExecution);
                mojo = new MojoV4Adapter(mojoImpl);
            } else {
                mojo = (Mojo)this.pluginManager.getConfiguredMojo(Mojo.class, session, mojoExecution);
            }
            // Set only once configuration has succeeded; the finally block restores oldSession
            // either way.
            legacySupport.setSession(session);
            try {
                MojoExecutionEvent mojoExecutionEvent = new MojoExecutionEvent(session, currentProject, mojoExecution, mojo);
                // A MojoExecutionException from a before or success callback reaches the outer
                // handler just like one from the mojo, so failure listeners are still told.
                this.listener.beforeMojoExecution(mojoExecutionEvent);
                mojo.execute();
                this.listener.afterMojoExecutionSuccess(mojoExecutionEvent);
            }
            catch (ClassCastException e) {
                throw e;
            }
            catch (MojoException e) {
                throw e;
            }
            catch (RuntimeException e) {
                // PluginExecutionException matches none of the outer clauses, so it leaves the
                // method directly after the finally block.
                throw new PluginExecutionException(mojoExecution, currentProject, e);
            }
        }
        catch (PluginContainerException e) {
            this.listener.afterExecutionFailure(new MojoExecutionEvent(session, currentProject, mojoExecution, mojo, e));
            throw new PluginExecutionException(mojoExecution, currentProject, e);
        }
        catch (NoClassDefFoundError e) {
            this.listener.afterExecutionFailure(new MojoExecutionEvent(session, currentProject, mojoExecution, mojo, e));
            // The buffer gathers the message line and the realm listing into one string for the
            // exception message.
            ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
            PrintStream ps = new PrintStream(os);
            ps.println("A required class was missing while executing " + mojoDescriptor.getId() + ": " + e.getMessage());
            pluginRealm.display(ps);
            PluginContainerException rewrittenException = new PluginContainerException(mojoDescriptor, pluginRealm, os.toString(), e);
            throw new PluginExecutionException(mojoExecution, currentProject, rewrittenException);
        }
        catch (LinkageError e) {
            this.listener.afterExecutionFailure(new MojoExecutionEvent(session, currentProject, mojoExecution, mojo, e));
            ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
            PrintStream ps = new PrintStream(os);
            ps.println("An API incompatibility was encountered while executing " + mojoDescriptor.getId() + ": " + e.getClass().getName() + ": " + e.getMessage());
            pluginRealm.display(ps);
            PluginContainerException rewrittenException = new PluginContainerException(mojoDescriptor, pluginRealm, os.toString(), e);
            throw new PluginExecutionException(mojoExecution, currentProject, rewrittenException);
        }
        catch (ClassCastException e) {
            this.listener.afterExecutionFailure(new MojoExecutionEvent(session, currentProject, mojoExecution, mojo, e));
            ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
            PrintStream ps = new PrintStream(os);
            ps.println("A type incompatibility occurred while executing " + mojoDescriptor.getId() + ": " + e.getMessage());
            pluginRealm.display(ps);
            throw new PluginExecutionException(mojoExecution, currentProject, os.toString(), e);
        }
        catch (RuntimeException | MojoFailureException | MojoExecutionException e) {
            this.listener.afterExecutionFailure(new MojoExecutionEvent(session, currentProject, mojoExecution, mojo, e));
            throw e;
        }
        finally {
            // Runs on every exit once the scope has been entered: release the mojo, leave the
            // scope, restore the class loader, then restore the legacy session.
            this.pluginManager.releaseMojo(mojo, mojoExecution);
            this.mojoScope.exit();
            Thread.currentThread().setContextClassLoader(oldClassLoader);
            legacySupport.setSession(oldSession);
        }
    }

    /**
     * Reuses a realm already stored on the descriptor; otherwise the plugin manager builds one and
     * it is read back, so later calls with the same descriptor skip setup.
     */
    @Override
    public ClassRealm getPluginRealm(MavenSession session, PluginDescriptor pluginDescriptor) throws PluginResolutionException, PluginManagerException {
        ClassRealm cached = pluginDescriptor.getClassRealm();
        if (cached != null) {
            return cached;
        }
        // Passes no parent loader, imports or dependency filter.
        this.pluginManager.setupPluginRealm(pluginDescriptor, session, null, null, null);
        return pluginDescriptor.getClassRealm();
    }

    /**
     * Delegates to the plugin manager; a goal that the plugin lacks surfaces as
     * MojoNotFoundException.
     */
    @Override
    public MojoDescriptor getMojoDescriptor(Plugin plugin, String goalName, List<RemoteRepository> repositories, RepositorySystemSession session) throws PluginNotFoundException,
    PluginResolutionException,
    PluginDescriptorParsingException,
    MojoNotFoundException,
    InvalidPluginDescriptorException {
        return pluginManager.getMojoDescriptor(plugin, goalName, repositories, session);
    }

    // Forwards every callback to all registered listeners
    private static final class CompositeListener
    implements MojoExecutionListener {
        /**
         * Kept as given, without a copy; callbacks follow its iteration order, and an empty
         * collection makes every callback do nothing.
         */
        private final Collection<MojoExecutionListener> listeners;

        CompositeListener(Collection<MojoExecutionListener> listeners) {
            this.listeners = listeners;
        }

        @Override
        public void beforeMojoExecution(MojoExecutionEvent event) throws MojoExecutionException {
            // A listener that throws ends the loop, so listeners after it get no call for this
            // event.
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
            for (MojoExecutionListener listener : this.listeners) {
                listener.afterExecutionFailure(event);
            }
        }
    }

    // Exposes a Maven 4 API mojo through the legacy Mojo interface
    private static class MojoV4Adapter implements Mojo {
        private final org.apache.maven.api.plugin.Mojo mojoV4;

        MojoV4Adapter(org.apache.maven.api.plugin.Mojo mojoV4) {
            this.mojoV4 = mojoV4;
        }

        @Override
        public void execute() throws MojoExecutionException, MojoFailureException {
            // Unchecked exceptions, including MojoException, pass through as they are; a checked
            // exception is wrapped in MojoExecutionException to fit the legacy signature.
            try {
                this.mojoV4.execute();
            }
            catch (RuntimeException e) {
                throw e;
            }
            catch (Exception e) {
                throw new MojoExecutionException(e);
            }
        }

        @Override
        public void setLog(org.apache.maven.plugin.logging.Log log) {
        }

        @Override
        public org.apache.maven.plugin.logging.Log getLog() {
            return null;
        }
    }
}
