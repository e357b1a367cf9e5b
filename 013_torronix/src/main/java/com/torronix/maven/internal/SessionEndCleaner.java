/*
 * Clears state that outlives a Maven session, in afterSessionEnd and only when the
 * SESSION_END_CLEANUP setting is enabled. It empties the plugin descriptor cache, then walks every
 * class realm in the world of this class's loader, removing a surefire temp-file shutdown hook and
 * dropping Sisu lifecycle entries for classes loaded by plugin realms. Each reflective step
 * ignores ReflectiveOperationException, so a missing class or field only skips that step.
 */
package com.torronix.maven.internal;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.google.inject.Inject;
import com.torronix.develocity.agent.maven.lifecycle.listener.MavenEventListener;
import com.torronix.maven.common.configuration.ConfigurationUtils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.apache.maven.MavenExecutionException;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.DefaultPluginDescriptorCache;
import org.apache.maven.plugin.PluginDescriptorCache;
import org.codehaus.plexus.classworlds.realm.ClassRealm;
import org.eclipse.sisu.bean.BeanManager;
import org.eclipse.sisu.bean.LifecycleManager;

/**
 * Implementation of resource leak remediation at the end of a session.
 */
public class SessionEndCleaner implements MavenEventListener {

    private final BeanManager beanManager;
    private final PluginDescriptorCache pluginDescriptorCache;
    private final Map<Object, Object> savedLogLevels = new HashMap<>();

    @Inject
    public SessionEndCleaner(BeanManager beanManager, PluginDescriptorCache pluginDescriptorCache) {
        this.beanManager = beanManager;
        this.pluginDescriptorCache = pluginDescriptorCache;
    }

    @Override
    public void afterSessionStart(MavenSession mavenSession) throws MavenExecutionException {
        return;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void afterSessionEnd(MavenSession mavenSession) throws MavenExecutionException {
        if (!ConfigurationUtils.SESSION_END_CLEANUP.isEnabled()) {
            return;
        }
        for (Map.Entry logger : savedLogLevels.entrySet()) {
            ((Logger) logger.getKey()).setLevel((Level) logger.getValue());
        }

        try {
            // After flush(), the descriptors map of DefaultPluginDescriptorCache is also cleared
            // directly through reflection.
            this.pluginDescriptorCache.flush();
            Field descrField = DefaultPluginDescriptorCache.class.getDeclaredField("descriptors");
            descrField.setAccessible(true);
            Map<?, ?> map = (Map<?, ?>) descrField.get(pluginDescriptorCache);
            map.clear();
        } catch (ReflectiveOperationException e) {
            // ignored
        }

        ClassLoader classLoader = getClass().getClassLoader();
        // Realms are reached only when this class was loaded by a ClassRealm; otherwise no realm
        // is cleaned.
        if (classLoader instanceof ClassRealm) {
            for (ClassRealm realm : ((ClassRealm) classLoader).getWorld().getRealms()) {
                // Realms are matched by a substring of their id, so a single realm can match both
                // checks.
                if (realm.getId().contains("surefire")) {
                    try {
                        Class<?> tfmClass = realm.loadClass("org.apache.maven.surefire.api.util.TempFileManager");
                        Field hookField = tfmClass.getDeclaredField("shutdownHook");
                        hookField.setAccessible(true);
                        // The field is static, so the object passed to get is ignored; a non-null
                        // hook thread is unregistered, so the runtime no longer references it.
                        Thread thread = (Thread) hookField.get(tfmClass);
                        if (thread != null) {
                            Runtime.getRuntime().removeShutdownHook(thread);
                        }
                    } catch (ReflectiveOperationException ignored) {
                        // ignored
                    }
                }
                if (realm.getId().contains("plugin>")) {
                    try {
                        // Reaches the LifecycleManager behind the BeanManager through its delegate
                        // field, then removes each lifecycles entry whose class was loaded by this
                        // plugin realm, so the manager stops referencing classes from that realm.
                        Field lifecycleManagerField = beanManager.getClass().getDeclaredField("delegate");
                        lifecycleManagerField.setAccessible(true);
                        LifecycleManager lifecycleManager = (LifecycleManager) lifecycleManagerField.get(this.beanManager);
                        Field lifecycles = lifecycleManager.getClass().getDeclaredField("lifecycles");
                        lifecycles.setAccessible(true);
                        Map<Class<?>, ?> map =  (Map<Class<?>, ?>) lifecycles.get(lifecycleManager);
                        map.entrySet().removeIf(entry -> entry.getKey().getClassLoader().equals(realm));
                    } catch (ReflectiveOperationException e) {
                        // ignored
                    }
                }
            }
        }
    }

}
