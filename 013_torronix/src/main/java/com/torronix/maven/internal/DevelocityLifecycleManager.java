/*
 * Drives the extension through one Maven build as lifecycle participant, event spy and disposable
 * component, passing each Maven callback on to the injected MavenEventListener list. The
 * constructor inspects the Plexus class realms and registered spies for a conflicting or older
 * legacy extension and, if one is found, marks the instance discarded, so init only logs and never
 * starts the build scope that every other callback checks. Otherwise init starts the scope,
 * initializes the listeners and publishes the API objects to the container's bean locator. onEvent
 * deduplicates events and moves a forward-only state machine on the execution request, the
 * SessionStarted event and the execution result, and each state passed fires its callbacks. close,
 * also reached through dispose, finishes the machine, removes the bindings and ends the scope.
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
import com.torronix.develocity.agent.maven.impl.DevelocityApiImpl;
import com.torronix.develocity.agent.maven.lifecycle.listener.MavenEventListener;
import com.torronix.enterprise.java.StateChecks;
import com.torronix.enterprise.java.holder.Holder;
import com.torronix.enterprise.java.holder.Holders;
import com.torronix.enterprise.version.buildagent.BuildAgentToolVersion;
import com.torronix.maven.cache.extension.wiring.DelegatingPluginManager;
import com.torronix.maven.common.configuration.ExtensionEnablement;
import com.torronix.maven.common.events.EventDeduplicator;
import com.torronix.maven.common.logging.DevelocityException;
import com.torronix.maven.common.scopes.BuildScope;
import com.torronix.maven.scan.extension.internal.plugin.DelegatingBuildPluginManager;
import com.torronix.nullability.Nullable;
import com.torronix.obfuscation.KeepName;
import com.torronix.scan.plugin.internal.SessionStartHook;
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

/**
 * Lifecycle of the extension including implementation of {@link AbstractMavenLifecycleParticipant},
 * {@link EventSpy} and {@link Disposable} interfaces.
 */
@KeepName
@Singleton
public class DevelocityLifecycleManager extends AbstractMavenLifecycleParticipant implements EventSpy, Disposable {

    private static final Logger LOGGER = LoggerFactory.getLogger(DevelocityLifecycleManager.class);
    private final PlexusContainer container;

    /**
     * States in the order they are passed; transitionTo compares ordinals and walks every state
     * between the current one and the target, so reordering the constants changes which callbacks
     * run and when.
     */
    enum LifecycleState {
        INITIAL,
        EXECUTION_STARTED,
        API_LOCKED,
        EXECUTION_FINISHED,
        CLOSED
    }

    /**
     * Filled in init; onEvent lets an event through only on its first occurrence.
     */
    private final Holder<EventDeduplicator> eventGate = Holders.create();
    private final Provider<DevelocityApiImpl> develocityApiProvider;
    private final ExtensionEnablement enablement;
    private final BuildAgentToolVersion toolVersion;
    private final Provider<List<MavenEventListener>> lifecycleListeners;
    private final Provider<List<DevelocityListener>> develocityListeners;
    private final BuildScope buildScope;
    /**
     * Bindings exposing the API, added to the container's bean locator in init and removed again
     * in close.
     */
    private final Holder<InjectorBindings> bindingsHolder = Holders.create();

    /**
     * Set by the constructor when a conflict is detected; init then logs and returns before
     * starting the build scope.
     */
    private boolean discarded;

    /**
     * Saved from the first MavenExecutionRequest event and passed to the beforeExecutionStarted
     * callbacks.
     */
    @Nullable
    private MavenExecutionRequest executionRequest;

    /**
     * Set in afterSessionStart and handed to the API_LOCKED callbacks; transitionTo clears it
     * before the EXECUTION_FINISHED step.
     */
    @Nullable
    private MavenSession session;

    /**
     * Set from the result event just before the move to CLOSED, so afterExecutionFinished
     * callbacks receive it; it stays null when close drives that move without such an event.
     */
    @Nullable
    private MavenExecutionResult executionResult;

    /**
     * Only moves forward through transitionTo, except that close resets it to INITIAL.
     */
    private volatile LifecycleState state = LifecycleState.INITIAL;

    /**
     * Matches the whole realm id and captures the version up to its first hyphen. For example,
     * "x:com.torronix:gradle-enterprise-maven-extension:1.20.1-rc-2" yields "1.20.1".
     */
    private static final Pattern LEGACY_ARTIFACT_PATTERN = Pattern.compile(".*com\\.gradle:gradle-enterprise-maven-extension:([^-]+)(?:-.+)?");
    /**
     * A legacy version below this causes the instance to be discarded, while one at or above it
     * only logs a deprecation warning; for example, a captured 1.20.1 compares below 1.21 and
     * triggers the discard.
     */
    private static final DefaultArtifactVersion MIN_LEGACY_VERSION = new DefaultArtifactVersion("1.21");

    @Inject
    public DevelocityLifecycleManager(
        PlexusContainer container,
        BuildAgentToolVersion version,
        Provider<DevelocityApiImpl> develocityApiProvider,
        ExtensionEnablement enablement,
        Provider<List<MavenEventListener>> lifecycleListenersProvider,
        Provider<List<DevelocityListener>> develocityListenersProvider,
        BuildScope buildScope
    ) {
        this.container = container;
        this.toolVersion = version;
        this.develocityApiProvider = develocityApiProvider;
        this.enablement = enablement;
        this.lifecycleListeners = lifecycleListenersProvider;
        this.develocityListeners = develocityListenersProvider;
        this.buildScope = buildScope;

        // Detection runs during construction, so the decision is made before init; any failure
        // goes to DevelocityException.handle.
        try {
            boolean discard = false;
            try {
                // The spy lookup only runs when the realm check found nothing.
                discard = checkRealms(container);
                discard = discard || hasDevelocitySpy(container);
            } catch (ComponentLookupException ignore) {
                // when lookup can't be performed, assume there is no duplicate
            }
            if (discard) {
                // discard this instance
                discarded = true;
                // The discarded flag still makes init skip setup even if the container calls it
                // after the release.
                container.release(this);
            }
        } catch (Exception ex) {
            DevelocityException.handle("DevelocityLifecycleManager ctor", ex);
        }
    }

    /**
     * Works only on DefaultPlexusContainer, which exposes the class world and a settable lookup
     * realm; other containers report no conflict. Each realm is first checked for a legacy
     * artifact id, then made the lookup realm for the spy check, and the first hit returns true.
     * The finally block restores the original lookup realm on every exit, including an early
     * return or a lookup exception.
     */
    private static boolean checkRealms(PlexusContainer container) throws ComponentLookupException {
        if (container instanceof DefaultPlexusContainer) {
            DefaultPlexusContainer dpc = (DefaultPlexusContainer) container;
            ClassRealm lookupRealm = dpc.getLookupRealm();
            try {
                // look for gradle-enterprise-maven-extension realms and spies in every realm
                for (ClassRealm cr : dpc.getClassWorld().getRealms()) {
                    Optional<ArtifactVersion> legacyVersion = parseLegacyVersion(cr.getId());
                    if (legacyVersion.isPresent()) {
                        if (legacyVersion.get().compareTo(MIN_LEGACY_VERSION) < 0) {
                            LOGGER.warn(
                                "Simultaneous usage of develocity-maven-extension and gradle-enterprise-maven-extension."
                                    + " Please migrate to develocity-maven-extension."
                            );
                            return true;
                        } else {
                            LOGGER.warn(
                                "Accessing deprecated gradle-enterprise-maven-extension,"
                                    + " please migrate to develocity-maven-extension."
                            );
                        }
                    }
                    // Setting this realm as the lookup realm before the spy check lets lookupList
                    // resolve against it.
                    dpc.setLookupRealm(cr);
                    if (hasGradleEnterpriseSpy(container)) {
                        LOGGER.warn(
                            "Simultaneous usage of develocity-maven-extension and gradle-enterprise-maven-extension."
                                + " Please migrate to develocity-maven-extension."
                        );
                        return true;
                    }
                }
            } finally {
                dpc.setLookupRealm(lookupRealm);
            }
        } else {
            LOGGER.info("Container is not the DefaultPlexusContainer");
        }
        return false;
    }

    /**
     * matches() must cover the whole realm id; group 1 is the version up to its first hyphen, so a
     * qualifier such as "-rc-2" after 1.20.1 is dropped, and any id that does not match yields
     * empty.
     */
    static Optional<ArtifactVersion> parseLegacyVersion(String realmId) {
        Matcher matcher = LEGACY_ARTIFACT_PATTERN.matcher(realmId);
        return matcher.matches()
            ? Optional.of(new DefaultArtifactVersion(matcher.group(1)))
            : Optional.empty();
    }

    /**
     * Class names are compared as strings because a spy loaded in another realm is a different
     * Class even under the same name.
     */
    private static boolean hasGradleEnterpriseSpy(PlexusContainer container) throws ComponentLookupException {
        return container
            .lookupList(EventSpy.class)
            .stream()
            .anyMatch(spy -> spy.getClass().getName().equals("com.torronix.maven.internal.GradleEnterpriseLifecycleManager"));
    }

    private static boolean hasDevelocitySpy(PlexusContainer container) throws ComponentLookupException {
        return container
            .lookupList(EventSpy.class)
            .stream()
            .anyMatch(spy -> spy.getClass().getName().equals("com.torronix.maven.internal.DevelocityLifecycleManager"));
    }

    @Override
    @SuppressFBWarnings(value = "SECPTI", justification = "The location of the extension JAR file is not controlled by the user")
    public void init(Context context) throws Exception {
        try {
            // The deduplicator is created before the discarded check, so it is set on every path
            // that gets this far.
            eventGate.set(new EventDeduplicator());

            ClassLoader cl = getClass().getClassLoader();
            if (cl instanceof ClassRealm) {
                ClassRealm cr = (ClassRealm) cl;
                LOGGER.debug("Injecting Develocity Maven Extension version '{}' from realm '{}'", CurrentBuildAgentVersion.get(), cr.getId());
            } else {
                LOGGER.debug("Injecting Develocity Maven Extension version '{}'", CurrentBuildAgentVersion.get());
            }

            if (discarded) {
                // The jar location is logged only when both the code source and its location are
                // available; either way the method returns before startBuild.
                CodeSource codeSource = getClass().getProtectionDomain().getCodeSource();
                if (codeSource != null) {
                    URL location = codeSource.getLocation();
                    if (location != null) {
                        File jarFile = Paths.get(location.toURI()).toFile();
                        LOGGER.warn("Discarding Develocity Maven extension version '{}', located at '{}'", toolVersion.agentVersion, jarFile.getAbsolutePath());
                        return;
                    }
                }
                LOGGER.warn("Discarding Develocity Maven extension version '{}'", toolVersion.agentVersion);
                return;
            }

            // startBuild must come before the listener inits, since every later callback checks
            // isBuildRunning.
            buildScope.startBuild();

            for (MavenEventListener s : lifecycleListeners.get()) {
                s.init(context);
            }

            // A single API instance is bound, together with its build scan and build cache views,
            // into a separate Guice injector; adding those bindings to the container's
            // MutableBeanLocator makes them injectable elsewhere until close removes them.
            final DevelocityApiImpl api = develocityApiProvider.get();
            bindingsHolder.set(new InjectorBindings(Guice.createInjector(new AbstractModule() {
                @Override
                protected void configure() {
                    bind(DevelocityApi.class).toInstance(api);
                    bind(BuildScanApi.class).toInstance(api.buildScanApi());
                    bind(BuildCacheApi.class).toInstance(api.buildCacheApi());
                }
            })));
            //noinspection ConstantConditions
            container.lookup(MutableBeanLocator.class).add(bindingsHolder.get());
        } catch (Exception ex) {
            DevelocityException.handle("DevelocityLifecycleManager init", ex);
        }
    }

    @Override
    public void afterSessionStart(MavenSession session) throws MavenExecutionException {
        try {
            // The session is stored for the API_LOCKED callbacks, and the checks require that both
            // plugin managers resolve to this extension's delegating implementations before
            // listeners see the session; a mismatch or a failed lookup surfaces as
            // IllegalStateException.
            if (buildScope.isBuildRunning()) {
                SessionStartHook.invoke();
                this.session = session;

                try {
                    StateChecks.checkState(
                        container.lookup(MavenPluginManager.class) instanceof DelegatingPluginManager,
                        () -> "MavenPluginManager was not overridden"
                    );
                    StateChecks.checkState(
                        container.lookup(BuildPluginManager.class) instanceof DelegatingBuildPluginManager,
                        () -> "BuildPluginManager was not overridden"
                    );
                } catch (ComponentLookupException e) {
                    throw new IllegalStateException("Develocity Maven extension could not be initialized", e);
                }

                for (MavenEventListener s : lifecycleListeners.get()) {
                    s.afterSessionStart(Objects.requireNonNull(session));
                }
            }
        } catch (Exception ex) {
            DevelocityException.handle("DevelocityLifecycleManager afterSessionStart", ex);
        }
    }

    @Override
    public void afterProjectsRead(MavenSession session) {
        try {
            if (buildScope.isBuildRunning()) {
                for (MavenEventListener s : lifecycleListeners.get()) {
                    s.afterProjectsRead(session);
                }
            }
        } catch (Exception ex) {
            DevelocityException.handle("DevelocityLifecycleManager afterProjectsRead", ex);
        }
    }

    @Override
    public void afterSessionEnd(MavenSession session) throws MavenExecutionException {
        try {
            if (buildScope.isBuildRunning()) {
                for (MavenEventListener s : lifecycleListeners.get()) {
                    s.afterSessionEnd(session);
                }
            }
        } catch (Exception ex) {
            DevelocityException.handle("DevelocityLifecycleManager afterSessionEnd", ex);
        }
    }

    @Override
    public void onEvent(Object event) throws Exception {
        try {
            if (isActive()) {
                String eventName;
                // Only the first occurrence of an event goes on; repeats are only logged at debug
                // level.
                if (eventGate.get().isFirstOccurrence(event)) {
                    // The request and SessionStarted events advance the state before listeners get
                    // them, so state callbacks fire first; the result is handled after the
                    // listeners, so their onEvent sees it before afterExecutionFinished and
                    // onClose run.
                    if (event instanceof MavenExecutionRequest) {
                        this.executionRequest = (MavenExecutionRequest) event;
                        transitionTo(LifecycleState.EXECUTION_STARTED);
                    } else if (event instanceof ExecutionEvent) {
                        ExecutionEvent executionEvent = (ExecutionEvent) event;
                        if (ExecutionEvent.Type.SessionStarted == executionEvent.getType()) {
                            transitionTo(LifecycleState.API_LOCKED);
                        }
                    }
                    for (MavenEventListener s : lifecycleListeners.get()) {
                        s.onEvent(event);
                    }
                    if (event instanceof MavenExecutionResult) {
                        this.executionResult = (MavenExecutionResult) event;
                        // Jumping to CLOSED from API_LOCKED passes through EXECUTION_FINISHED, so
                        // afterExecutionFinished and buildFinished still run.
                        transitionTo(LifecycleState.CLOSED);
                    }
                } else {
                    if (event instanceof ExecutionEvent) {
                        eventName = ((ExecutionEvent) event).getType().name();
                    } else {
                        eventName = event.getClass().getSimpleName();
                    }
                    LOGGER.debug("Already received an event of type '{}'. Discarding...", eventName);
                }
            }
        } catch (Exception ex) {
            DevelocityException.handle("DevelocityLifecycleManager onEvent[" + event + "]", ex);
        }
    }

    /**
     * Acts only while the build scope is running. The finally block resets the state to INITIAL
     * and ends the build scope even when the bean locator lookup fails.
     */
    public void close() {
        try {
            if (buildScope.isBuildRunning()) {
                try {
                    // While still INITIAL, no execution request has arrived, so no callbacks fire.
                    if (this.state != LifecycleState.INITIAL) {
                        transitionTo(LifecycleState.CLOSED);
                    }
                    //noinspection ConstantConditions
                    container.lookup(MutableBeanLocator.class).remove(bindingsHolder.getAndClear());
                } catch (ComponentLookupException e) {
                    // nothing to act upon.
                } finally {
                    this.state = LifecycleState.INITIAL;
                    buildScope.endBuild();
                }
            }
        } catch (Exception ex) {
            DevelocityException.handle("DevelocityLifecycleManager close", ex);
        }
    }

    @Override
    public void dispose() {
        close();
    }

    /**
     * Moves only forward: a target at or before the current state is ignored after the debug log.
     * Otherwise each state after the current one, up to the target, is visited in order, and only
     * at the end is state set to the target. For example, going from EXECUTION_STARTED to CLOSED
     * visits API_LOCKED, EXECUTION_FINISHED and CLOSED, with ordinals 2 to 4.
     */
    private void transitionTo(LifecycleState finalState) {
        LOGGER.debug(
            "State transition from '{}' to '{}' for Develocity Maven extension version '{}'.",
            state, finalState, toolVersion.agentVersion
        );
        if (finalState.ordinal() <= this.state.ordinal()) {
            return;
        }

        IntStream.rangeClosed(this.state.ordinal() + 1, finalState.ordinal())
            .mapToObj(i -> LifecycleState.values()[i])
            .peek(s -> {
                if (shouldClearSession(s, finalState)) {
                    LOGGER.debug("Setting Maven session to null.");
                    this.session = null;
                }
            })
            .forEach(state -> notifyStateCallbacks(state, finalState));

        state = finalState;
    }

    /**
     * True only when a session is held, the target is EXECUTION_FINISHED or CLOSED, and the
     * visited state lies past API_LOCKED, so the session survives the API_LOCKED step of the same
     * transition and is dropped before the EXECUTION_FINISHED step.
     */
    private boolean shouldClearSession(LifecycleState state, LifecycleState finalState) {
        return this.session != null &&
            finalState.ordinal() >= LifecycleState.EXECUTION_FINISHED.ordinal() &&
            state.ordinal() > LifecycleState.API_LOCKED.ordinal();
    }

    /**
     * Runs the callbacks for one visited state; each listener call catches Throwable and logs it,
     * so the remaining listeners still run.
     */
    private void notifyStateCallbacks(LifecycleState state, LifecycleState finalState) {
        LOGGER.debug("Transitioning to '{}'.", state);

        // True when the lock step happens in the same transition that finishes execution, as when
        // the result arrives without a prior SessionStarted event; false when SessionStarted
        // targets API_LOCKED itself.
        final boolean executionHasFinished = finalState.ordinal() > LifecycleState.API_LOCKED.ordinal();

        switch (state) {
            // Never reached from transitionTo, whose range starts one past the current ordinal and
            // therefore at 1 or more.
            case INITIAL:
                throw new UnsupportedOperationException("Cannot be called for " + state);
            case EXECUTION_STARTED:
                lifecycleListeners.get().forEach(listener -> {
                    try {
                        listener.beforeExecutionStarted(executionRequest);
                    } catch (Throwable e) {
                        LOGGER.error("Error executing a 'beforeExecutionStarted' callback", e);
                    }
                });
                break;
            case API_LOCKED:
                // DevelocityListeners configure the API with the session before lock() is called,
                // and onApiLocked callbacks run only when the extension is enabled.
                develocityListeners.get().forEach(listener -> {
                    try {
                        listener.configure(develocityApiProvider.get(), session);
                    } catch (Throwable e) {
                        LOGGER.error("Error executing a DevelocityListener callback", e);
                    }
                });

                develocityApiProvider.get().lock();

                if (enablement.isEnabled()) {
                    lifecycleListeners.get().forEach(listener -> {
                        try {
                            listener.onApiLocked(session, executionHasFinished);
                        } catch (Throwable e) {
                            LOGGER.error("Error executing a 'onApiLocked' callback", e);
                        }
                    });
                }
                break;
            case EXECUTION_FINISHED:
                lifecycleListeners.get().forEach(listener -> {
                    try {
                        listener.afterExecutionFinished(executionResult);
                    } catch (Throwable e) {
                        LOGGER.error("Error executing a 'afterExecutionFinished' callback", e);
                    }
                });
                // Called only after every afterExecutionFinished callback has run.
                develocityApiProvider.get().buildScanApi().buildFinished();
                break;
            case CLOSED:
                lifecycleListeners.get().forEach(listener -> {
                    try {
                        listener.onClose();
                    } catch (Throwable e) {
                        LOGGER.error("Error executing a 'onClose' callback", e);
                    }
                });
                break;
            default:
                throw new IllegalStateException("Unsupported state: " + state);
        }
    }

    /**
     * Before API_LOCKED the enablement flag is not consulted. With the extension disabled, the
     * SessionStarted event still passes, because the state is then EXECUTION_STARTED, but every
     * later event, including the execution result, is dropped, leaving close to finish the state
     * machine.
     */
    private boolean isActive() {
        return buildScope.isBuildRunning() && (state.ordinal() < LifecycleState.API_LOCKED.ordinal() || enablement.isEnabled());
    }
}
