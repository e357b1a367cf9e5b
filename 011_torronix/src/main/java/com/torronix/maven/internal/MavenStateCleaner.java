/*
 * Runs when a Maven session ends, and only while the clean-state option is enabled, to drop state
 * that Maven and plugins keep in static or long-lived structures. It writes back each logger level
 * held in loggerLevels and flushes the plugin descriptor cache, clearing its internal map by
 * reflection. It then walks every class realm in the same class world: for realms whose id
 * contains "surefire" it unregisters a static shutdown hook thread, and for plugin realms it
 * removes Sisu lifecycle entries whose key class was loaded by that realm. Each reflective step
 * ignores ReflectiveOperationException, so a missing field skips only that step.
 */
package com.torronix.maven.internal;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.google.inject.Inject;
import com.torronix.develocity.agent.maven.lifecycle.listener.MavenLifecycleListener;
import com.torronix.maven.common.configuration.ExtensionOptions;
import com.torronix.nullability.Nullable;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.maven.MavenExecutionException;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.DefaultPluginDescriptorCache;
import org.apache.maven.plugin.PluginDescriptorCache;
import org.codehaus.plexus.classworlds.ClassWorld;
import org.codehaus.plexus.classworlds.realm.ClassRealm;
import org.eclipse.sisu.bean.BeanManager;
import org.eclipse.sisu.bean.LifecycleManager;

/**
 * Releases state that Maven and its plugins keep across sessions once a session has ended.
 */
public class MavenStateCleaner implements MavenLifecycleListener {
    private final BeanManager beanManager;
    /**
     * May be null when no cache is injected; the cache step is then skipped.
     */
    private final @Nullable PluginDescriptorCache pluginDescriptorCache;
    /**
     * Keys are logback Logger instances and values their Level; afterSessionEnd casts both when
     * restoring.
     */
    private final Map<Object, Object> loggerLevels = new HashMap<>();

    @Inject
    public MavenStateCleaner(BeanManager beanManager, @Nullable PluginDescriptorCache pluginDescriptorCache) {
        this.beanManager = beanManager;
        this.pluginDescriptorCache = pluginDescriptorCache;
    }

    @Override
    public void afterSessionStart(MavenSession session) throws MavenExecutionException {
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void afterSessionEnd(MavenSession session) throws MavenExecutionException {
        if (!ExtensionOptions.CLEAN_STATE_AFTER_SESSION.isEnabled()) {
            return;
        }
        for (Map.Entry<Object, Object> entry : loggerLevels.entrySet()) {
            ((Logger) entry.getKey()).setLevel((Level) entry.getValue());
        }
        if (pluginDescriptorCache != null) {
            try {
                pluginDescriptorCache.flush();
                // Reads the private descriptors map of DefaultPluginDescriptorCache and empties it
                // directly, after flush().
                Field descriptorsField = DefaultPluginDescriptorCache.class.getDeclaredField("descriptors");
                descriptorsField.setAccessible(true);
                Map<?, ?> descriptors = (Map<?, ?>) descriptorsField.get(pluginDescriptorCache);
                descriptors.clear();
            } catch (ReflectiveOperationException ignored) {
                // best effort
            }
        }

        // Realm cleanup needs this class to be loaded by a ClassRealm; otherwise no class world is
        // reachable and the loop is skipped.
        ClassLoader cl = getClass().getClassLoader();
        if (cl instanceof ClassRealm) {
            ClassRealm classRealm = (ClassRealm) cl;
            ClassWorld world = classRealm.getWorld();
            Collection<?> realms = world.getRealms();
            for (ClassRealm realm : (Collection<ClassRealm>) realms) {
                if (realm.getId().contains("surefire")) {
                    try {
                        Class<?> tempFileManager = realm.loadClass("org.apache.maven.surefire.api.util.TempFileManager");
                        Field shutdownHookField = tempFileManager.getDeclaredField("shutdownHook");
                        shutdownHookField.setAccessible(true);
                        // The field is read with the class object as target; for a static field
                        // the target is ignored.
                        Thread thread = (Thread) shutdownHookField.get(tempFileManager); // static field, no instance
                        if (thread != null) {
                            // Unregistering the hook means the runtime no longer holds a reference
                            // to that thread.
                            Runtime.getRuntime().removeShutdownHook(thread);
                        }
                    } catch (ReflectiveOperationException ignored) {
                        // best effort
                    }
                }
                if (realm.getId().contains("plugin>")) {
                    try {
                        // Reaches the LifecycleManager held in the bean manager's delegate field
                        // and then its lifecycles map, keyed by bean class.
                        Field delegateField = beanManager.getClass().getDeclaredField("delegate");
                        delegateField.setAccessible(true);
                        LifecycleManager lifecycleManager = (LifecycleManager) delegateField.get(beanManager);
                        Field lifecyclesField = lifecycleManager.getClass().getDeclaredField("lifecycles");
                        lifecyclesField.setAccessible(true);
                        Map<Class<?>, Object> lifecycles = (Map<Class<?>, Object>) lifecyclesField.get(lifecycleManager);
                        // Only entries whose key class was defined by this plugin realm are
                        // removed; entries from other loaders stay.
                        lifecycles.entrySet().removeIf(lifecycleEntry -> lifecycleEntry.getKey().getClassLoader().equals(realm));
                    } catch (ReflectiveOperationException ignored) {
                        // best effort
                    }
                }
            }
        }
    }
}
