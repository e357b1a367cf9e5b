/*
 * Coordinates the extension's part in a Maven build by receiving both EventSpy callbacks and
 * lifecycle-participant callbacks and forwarding them to a ListenerBroadcaster. A single state
 * field moves forward through LifecycleState, and each state passed runs its action exactly once,
 * so jumping ahead still fires every skipped step in order. A build runs only if the constructor
 * did not discard this instance: init() starts the build scope, resolves the listeners and
 * registers a Guice injector that exposes the API objects. Every entry point wraps its body so
 * failures go to DevelocityException.handle instead of propagating directly.
 */
package com.torronix.maven.internal;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.torronix.develocity.agent.maven.api.DevelocityApi;
import com.torronix.develocity.agent.maven.api.DevelocityListener;
import com.torronix.develocity.agent.maven.api.cache.BuildCacheApi;
import com.torronix.develocity.agent.maven.api.scan.BuildScanApi;
import com.torronix.develocity.agent.maven.facade.DevelocityApiFacade;
import com.torronix.develocity.agent.maven.lifecycle.listener.MavenLifecycleListener;
import com.torronix.enterprise.java.Assertions;
import com.torronix.enterprise.java.reference.Reference;
import com.torronix.enterprise.java.reference.ReferenceFactory;
import com.torronix.enterprise.version.buildagent.BuildAgentToolVersion;
import com.torronix.maven.cache.extension.plugin.CacheAwarePluginManager;
import com.torronix.maven.common.configuration.MavenEnablement;
import com.torronix.maven.common.event.EventFilterState;
import com.torronix.maven.common.logging.DevelocityException;
import com.torronix.maven.common.scope.BuildScope;
import com.torronix.maven.scan.extension.internal.plugin.ScanAwarePluginManager;
import com.torronix.nullability.Nullable;
import com.torronix.obfuscation.KeepName;
import com.torronix.scan.plugin.internal.ScanPluginSupport;
import com.torronix.scan.plugin.internal.meta.CurrentBuildAgentVersion;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.net.URL;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import org.apache.maven.AbstractMavenLifecycleParticipant;
import org.apache.maven.MavenExecutionException;
import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.apache.maven.eventspy.EventSpy;
import org.apache.maven.execution.ExecutionEvent;
import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.execution.MavenExecutionResult;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.BuildPluginManager;
import org.apache.maven.plugin.MavenPluginManager;
import org.codehaus.plexus.DefaultPlexusContainer;
import org.codehaus.plexus.PlexusContainer;
import org.codehaus.plexus.classworlds.realm.ClassRealm;
import org.codehaus.plexus.component.repository.exception.ComponentLookupException;
import org.codehaus.plexus.personality.plexus.lifecycle.phase.Disposable;
import org.eclipse.sisu.inject.InjectorBindings;
import org.eclipse.sisu.inject.MutableBeanLocator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@KeepName
public class DevelocityLifecycleManager extends AbstractMavenLifecycleParticipant implements EventSpy, Disposable {

    /**
     * Lifecycle states of this class.
     */
    enum LifecycleState {
        /**
         * Declaration order matters: transitionTo compares ordinals, so a state can only be
         * reached after all states listed before it.
         */
        INITIAL,
        // after: onEvent(MavenExecutionRequest)
        EXECUTION_STARTED,
        // after: onEvent(ExecutionEvent of type SessionStarted)
        API_LOCKED,
        // after: onEvent(MavenExecutionResult)
        EXECUTION_FINISHED,
        // after: close()
        CLOSED
    }

    private static final Logger logger = LoggerFactory.getLogger(DevelocityLifecycleManager.class);
    private final PlexusContainer container;
    // allow only one event per type
    private final Reference<EventFilterState> eventFilter = ReferenceFactory.create();
    private final Provider<DevelocityApiFacade> apiProvider;
    private final MavenEnablement enablement;
    private final BuildAgentToolVersion toolVersion;
    private final ListenerBroadcaster listenerBroadcaster;
    private final Provider<List<DevelocityListener>> listenersProvider;
    private final BuildScope buildScope;
    private final Reference<InjectorBindings> injectorBindings = ReferenceFactory.create();
    /**
     * Set by the constructor when a conflicting extension is found; init() then only logs a
     * warning and never starts the build scope.
     */
    private boolean discarded;
    @Nullable
    private MavenExecutionRequest executionRequest;
    @Nullable
    private MavenSession session;
    @Nullable
    private MavenExecutionResult executionResult;
    /**
     * Volatile because Maven may call the spy and participant callbacks from different threads; it
     * only moves forward until close() resets it to INITIAL.
     */
    private volatile LifecycleState state = LifecycleState.INITIAL;

    /**
     * Decides once, at construction, whether this instance should stay inert. A container lookup
     * failure counts as "no conflict", so the instance stays active. Any other exception goes to
     * DevelocityException.handle and leaves discarded false.
     */
    @Inject
    public DevelocityLifecycleManager(
        PlexusContainer container,
        BuildAgentToolVersion toolVersion,
        Provider<DevelocityApiFacade> apiProvider,
        MavenEnablement enablement,
        Provider<List<MavenLifecycleListener>> lifecycles,
        Provider<List<DevelocityListener>> listeners,
        BuildScope buildScope
    ) {
        this.container = container;
        this.toolVersion = toolVersion;
        this.apiProvider = apiProvider;
        this.enablement = enablement;
        this.listenerBroadcaster = new ListenerBroadcaster(lifecycles);
        this.listenersProvider = listeners;
        this.buildScope = buildScope;
        try {
            boolean discard;
            try {
                discard = detectLegacyExtension(container) || hasDevelocitySpy(container);
            } catch (ComponentLookupException e) {
                discard = false;
            }

            if (discard) {
                this.discarded = true;
                // The instance is also handed back to the container, in addition to being flagged.
                container.release(this);
            }
        } catch (Exception e) {
            DevelocityException.handle("DevelocityLifecycleManager ctor", e);
        }
    }

    /**
     * Group 1 is the version up to the first hyphen. Example:
     * "...com.torronix:gradle-enterprise-maven-extension:1.20.1-rc-1" yields "1.20.1".
     */
    private final static Pattern gradleEnterprisePattern = Pattern.compile(".*com\\.gradle:gradle-enterprise-maven-extension:([^-]+)(?:-.+)?");
    /**
     * Versions of the legacy extension below this are treated as conflicting. For example,
     * "1.20.1" compares below "1.21" and causes a discard, while "1.21" or later only logs a
     * deprecation warning.
     */
    private static final DefaultArtifactVersion minimumVersion = new DefaultArtifactVersion("1.21");

    /**
     * Returns the text before the first hyphen of the version as an ArtifactVersion when the whole
     * realm id matches the legacy extension coordinates, otherwise an empty Optional.
     */
    static Optional<ArtifactVersion> parseArtifactVersion(String realmId) {
        Matcher matcher = gradleEnterprisePattern.matcher(realmId);
        if (matcher.matches()) {
            return Optional.of(new DefaultArtifactVersion(matcher.group(1)));
        } else {
            return Optional.empty();
        }
    }

    /**
     * Scans every realm of the class world. A realm is a conflict if its id names a legacy version
     * below the minimum, or if an EventSpy looked up through it has the legacy manager's class
     * name. Non-default containers are never scanned and always report no conflict.
     */
    private static boolean detectLegacyExtension(PlexusContainer container) throws ComponentLookupException {
        if (container instanceof DefaultPlexusContainer) {
            DefaultPlexusContainer dpc = (DefaultPlexusContainer) container;
            ClassRealm lookupRealm = dpc.getLookupRealm();
            try {
                // look for the legacy extension in every realm, restoring the lookup realm afterwards
                for (ClassRealm realm : dpc.getClassWorld().getRealms()) {
                    Optional<ArtifactVersion> version = parseArtifactVersion(realm.getId());
                    if (version.isPresent()) {
                        if (version.get().compareTo(minimumVersion) < 0) {
                            logger.warn("Simultaneous usage of develocity-maven-extension and gradle-enterprise-maven-extension. Please migrate to develocity-maven-extension.");
                            return true;
                        } else {
                            logger.warn("Accessing deprecated gradle-enterprise-maven-extension, please migrate to develocity-maven-extension.");
                        }
                    }
                    // Lookups go through the container's lookup realm, so it is switched to each
                    // realm in turn to see components visible only there.
                    dpc.setLookupRealm(realm);
                    if (hasGradleEnterpriseSpy(container)) {
                        logger.warn("Simultaneous usage of develocity-maven-extension and gradle-enterprise-maven-extension. Please migrate to develocity-maven-extension.");
                        return true;
                    }
                }
                return false;
            } finally {
                // Restores the original lookup realm on every exit path, including the early
                // returns and lookup exceptions.
                dpc.setLookupRealm(lookupRealm);
            }
        } else {
            logger.info("Container is not the DefaultPlexusContainer");
        }
        return false;
    }

    /**
     * Matches by class name rather than by type, so a spy loaded by a different class loader is
     * still recognized.
     */
    private static boolean hasGradleEnterpriseSpy(PlexusContainer container) throws ComponentLookupException {
        List<EventSpy> eventSpyList = container.lookupList(EventSpy.class);
        return eventSpyList.stream()
                .anyMatch(es -> es.getClass().getName().equals("com.torronix.maven.internal.GradleEnterpriseLifecycleManager"));
    }

    /**
     * Finds any registered EventSpy whose class name equals this class's name, regardless of which
     * loader defined it.
     */
    private static boolean hasDevelocitySpy(PlexusContainer container) throws ComponentLookupException {
        List<EventSpy> eventSpyList = container.lookupList(EventSpy.class);
        return eventSpyList.stream()
                .anyMatch(es -> es.getClass().getName().equals("com.torronix.maven.internal.DevelocityLifecycleManager"));
    }

    /**
     * First callback Maven makes on the spy. The event filter must be installed here before any
     * onEvent, and for an active instance the build scope, the listeners and the API bindings are
     * all set up before later callbacks rely on them.
     */
    @Override
    @SuppressFBWarnings(value = "SECPTI", justification = "The location of the extension JAR file is not controlled by the user")
    public void init(EventSpy.Context context) throws Exception {
        try {
            // allow events after init()
            this.eventFilter.set(new EventFilterState());

            //noinspection resource
            ClassLoader classLoader = getClass().getClassLoader();
            if (classLoader instanceof ClassRealm) {
                //noinspection resource
                ClassRealm classRealm = (ClassRealm) classLoader;
                logger.debug("Injecting Develocity Maven Extension version '{}' from realm '{}'", CurrentBuildAgentVersion.get(), classRealm.getId());
            } else {
                logger.debug("Injecting Develocity Maven Extension version '{}'", CurrentBuildAgentVersion.get());
            }

            if (!discarded) {
                this.buildScope.startBuild();
                // Must precede onInit; until the listeners are resolved, every broadcaster
                // callback throws IllegalStateException.
                this.listenerBroadcaster.resolveListeners();
                this.listenerBroadcaster.onInit(context);
                DevelocityApiFacade api = this.apiProvider.get();
                // Binds the three API views to the one facade instance and adds them to the Sisu
                // bean locator, so other components can have them injected. close() removes the
                // same bindings.
                this.injectorBindings.set(new InjectorBindings(
                        Guice.createInjector(new AbstractModule() {
                            @Override
                            protected void configure() {
                                bind(DevelocityApi.class).toInstance(api);
                                bind(BuildScanApi.class).toInstance(api.buildScan());
                                bind(BuildCacheApi.class).toInstance(api.buildCache());
                            }
                        })
                ));
                //noinspection resource
                MutableBeanLocator beanLocator = container.lookup(MutableBeanLocator.class);
                beanLocator.add(this.injectorBindings.get());
            } else {
                // Stays empty when no code source or location is available, so the warning then
                // shows only the version.
                String pluginLocation = "";
                CodeSource codeSource = getClass().getProtectionDomain().getCodeSource();
                if (codeSource != null) {
                    URL location = codeSource.getLocation();
                    if (location != null) {
                        // Converts the code source URL to a file path so the warning can show the
                        // absolute path of the discarded JAR.
                        File file = Paths.get(location.toURI()).toFile();
                        pluginLocation = ", located at '" + file.getAbsolutePath() + "'";
                    }
                }
                logger.warn("Discarding Develocity Maven extension version '{}'{}", this.toolVersion.agentVersion, pluginLocation);
            }
        } catch (Exception e) {
            DevelocityException.handle("DevelocityLifecycleManager init", e);
        }
    }

    /**
     * Stores the session for the API_LOCKED step. It also checks that the container returns the
     * plugin managers from this extension; the lookup failure is wrapped as IllegalStateException
     * and then reported through the outer handler.
     */
    @Override
    public void afterSessionStart(MavenSession mavenSession) throws MavenExecutionException {
        try {
            if (this.buildScope.isBuildRunning()) {
                ScanPluginSupport.initialize();
                this.session = mavenSession;
                try {
                    Assertions.check(this.container.lookup(MavenPluginManager.class) instanceof CacheAwarePluginManager, () -> "MavenPluginManager was not overridden");
                    Assertions.check(this.container.lookup(BuildPluginManager.class) instanceof ScanAwarePluginManager, () -> "BuildPluginManager was not overridden");
                } catch (ComponentLookupException e) {
                    throw new IllegalStateException("Develocity Maven extension could not be initialized", e);
                }
                this.listenerBroadcaster.afterSessionStart(Objects.requireNonNull(mavenSession));
            }
        } catch (Exception e) {
            DevelocityException.handle("DevelocityLifecycleManager afterSessionStart", e);
        }
    }

    @Override
    public void afterProjectsRead(MavenSession mavenSession) {
        try {
            // Participant callbacks are forwarded only while the build scope reports a running
            // build, so discarded or closed instances stay silent.
            if (this.buildScope.isBuildRunning()) {
                this.listenerBroadcaster.afterProjectsRead(mavenSession);
            }
        } catch (Exception e) {
            DevelocityException.handle("DevelocityLifecycleManager afterProjectsRead", e);
        }
    }

    @Override
    public void afterSessionEnd(MavenSession mavenSession) throws MavenExecutionException {
        try {
            if (this.buildScope.isBuildRunning()) {
                this.listenerBroadcaster.afterSessionEnd(mavenSession);
            }
        } catch (Exception e) {
            DevelocityException.handle("DevelocityLifecycleManager afterSessionEnd", e);
        }
    }

    @Override
    public void onEvent(Object event) throws Exception {
        try {
            if (isActive()) {
                if (this.eventFilter.get().accept(event)) {
                    if (event instanceof MavenExecutionRequest) {
                        // remember the request, we need it in ...
                        this.executionRequest = (MavenExecutionRequest) event;

                        // ... beforeExecutionStarted()
                        transitionTo(LifecycleState.EXECUTION_STARTED);
                    } else if (event instanceof ExecutionEvent) {
                        ExecutionEvent executionEvent = (ExecutionEvent) event;
                        if (ExecutionEvent.Type.SessionStarted == executionEvent.getType()) {
                            // -> onApiLocked()
                            transitionTo(LifecycleState.API_LOCKED);
                        }
                    }

                    this.listenerBroadcaster.onEvent(event);

                    if (event instanceof MavenExecutionResult) {
                        // remember the result, we need it in ...
                        this.executionResult = (MavenExecutionResult) event;

                        // ... afterExecutionFinished()
                        transitionTo(LifecycleState.CLOSED);
                    }
                } else {
                    // Execution events are reported by their type name because they share one
                    // class; other events are reported by simple class name.
                    String type;
                    if (event instanceof ExecutionEvent) {
                        type = ((ExecutionEvent) event).getType().name();
                    } else {
                        type = event.getClass().getSimpleName();
                    }
                    logger.debug("Already received an event of type '{}'. Discarding...", type);
                }
            }
        } catch (Exception e) {
            DevelocityException.handle("DevelocityLifecycleManager onEvent[" + event + "]", e);
        }
    }

    @Override
    public void close() {
        try {
            if (this.buildScope.isBuildRunning()) {
                try {
                    // From INITIAL no action has run, so none of the later actions are triggered.
                    if (this.state != LifecycleState.INITIAL) {
                        transitionTo(LifecycleState.CLOSED);
                    }
                    //noinspection resource
                    this.container.lookup(MutableBeanLocator.class).remove(this.injectorBindings.take());
                } catch (ComponentLookupException ignored) {
                    // this shouldn't happen as we add the injector bindings in init()
                } finally {
                    this.state = LifecycleState.INITIAL;
                    this.buildScope.endBuild();
                }
            }
        } catch (Exception e) {
            DevelocityException.handle("DevelocityLifecycleManager close", e);
        }
    }

    @Override
    public void dispose() {
        // Plexus disposal and EventSpy close share one shutdown path.
        this.close();
    }

    /**
     * Moving to a state at or before the current one does nothing. Otherwise each state from
     * current+1 up to the target runs its action in order. For example, going from
     * EXECUTION_STARTED to CLOSED runs API_LOCKED, then EXECUTION_FINISHED, then CLOSED.
     */
    private void transitionTo(LifecycleState state) {
        logger.debug("State transition from '{}' to '{}' for Develocity Maven extension version '{}'.", this.state, state, this.toolVersion.agentVersion);
        if (state.ordinal() <= this.state.ordinal()) {
            return;
        }

        // The peek and forEach steps run per element, so the session is cleared just before the
        // EXECUTION_FINISHED action rather than after all the actions.
        IntStream.rangeClosed(this.state.ordinal() + 1, state.ordinal())
                .mapToObj(ordinal -> LifecycleState.values()[ordinal])
                .peek(s -> {
                    if (shouldClearSession(s, state)) {
                        logger.debug("Setting Maven session to null.");
                        this.session = null;
                    }
                })
                .forEach(s -> runStateAction(s, state));

        this.state = state;
    }

    /**
     * True only for the EXECUTION_FINISHED and CLOSED steps of a transition that ends at
     * EXECUTION_FINISHED or later, while a session is still held; API_LOCKED therefore always sees
     * the stored session.
     */
    private boolean shouldClearSession(LifecycleState currentState, LifecycleState targetState) {
        return session != null && targetState.ordinal() >= LifecycleState.EXECUTION_FINISHED.ordinal()
                && currentState.ordinal() > LifecycleState.API_LOCKED.ordinal();
    }

    private void runStateAction(LifecycleState intermediateState, LifecycleState targetState) {
        logger.debug("Transitioning to '{}'.", intermediateState);
        // True when API locking happens as part of a jump past API_LOCKED rather than as the final
        // target, for example when the execution result arrives before SessionStarted.
        boolean lateLocking = targetState.ordinal() > LifecycleState.API_LOCKED.ordinal();
        switch (intermediateState) {
            case INITIAL:
                // Never reached through transitionTo, because its range starts one past the
                // current ordinal, so it is at least 1.
                throw new UnsupportedOperationException("Cannot be called for " + intermediateState);
            case EXECUTION_STARTED:
                this.listenerBroadcaster.beforeExecutionStarted(this.executionRequest);
                break;
            case API_LOCKED:
                // Each listener gets to configure the API before it is locked; errors are logged
                // per listener so one failure does not skip the rest.
                this.listenersProvider.get().forEach(listener -> {
                    try {
                        listener.configure(this.apiProvider.get(), this.session);
                    } catch (Throwable t) {
                        logger.error("Error executing a DevelocityListener callback", t);
                    }
                });

                this.apiProvider.get().lock();
                // The API is locked regardless of enablement, but listeners hear about it only
                // when the extension is enabled.
                if (this.enablement.isEnabled()) {
                    this.listenerBroadcaster.onApiLocked(this.session, lateLocking);
                }
                break;
            case EXECUTION_FINISHED:
                this.listenerBroadcaster.afterExecutionFinished(this.executionResult);
                this.apiProvider.get().buildScan().buildFinished();
                break;
            case CLOSED:
                this.listenerBroadcaster.onClose();
                break;
            default:
                throw new IllegalStateException("Unsupported state: " + intermediateState);
        }
    }

    /**
     * Before API_LOCKED, events are processed even when the extension is disabled, so that the
     * request and session start can be tracked; afterwards they are processed only while it is
     * enabled.
     */
    private boolean isActive() {
        return this.buildScope.isBuildRunning() && (state.ordinal() < LifecycleState.API_LOCKED.ordinal() || this.enablement.isEnabled());
    }

}
