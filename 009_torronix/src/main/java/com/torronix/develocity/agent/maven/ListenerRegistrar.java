/*
 * Registers listener implementations from the other class realms of the Plexus container into a
 * new Guice injector when the event spy is initialized. init() builds a module whose configure()
 * walks the realms and imports the extension's listener and API packages into each realm. It then
 * finds candidate types in two ways: component descriptors whose role names a listener interface,
 * and classes reported by a Sisu qualified-type scan. Both paths end in bindListenerType, which
 * binds each listener under its own class name, so several implementations can coexist as named
 * bindings.
 */
package com.torronix.develocity.agent.maven;

import com.google.inject.Binder;
import com.google.inject.name.Names;
import com.torronix.develocity.agent.maven.api.DevelocityListener;
import com.torronix.develocity.agent.maven.lifecycle.spy.EventSpyInitializer;
import com.torronix.maven.common.inject.Component;
import com.torronix.maven.common.inject.ExtensionModule;
import com.torronix.maven.extension.api.GradleEnterpriseListener;
import com.torronix.maven.scan.extension.internal.api.BuildScanApiInternal;
import com.torronix.scan.plugin.internal.concurrent.Worker;

import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import org.apache.maven.eventspy.EventSpy;
import org.codehaus.plexus.DefaultPlexusContainer;
import org.codehaus.plexus.classworlds.realm.ClassRealm;
import org.codehaus.plexus.util.xml.XmlStreamReader;
import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.codehaus.plexus.util.xml.Xpp3DomBuilder;
import org.eclipse.sisu.space.QualifiedTypeVisitor;
import org.eclipse.sisu.space.SpaceScanner;
import org.eclipse.sisu.space.Streams;
import org.eclipse.sisu.space.URLClassSpace;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Binds the Develocity and Gradle Enterprise listener implementations found in the other class realms of the
// Plexus container, each binding named after its implementation class.
@Component
public class ListenerRegistrar implements EventSpyInitializer {

    /**
     * Class objects whose packages are imported into each realm; the two listener types also
     * decide which component roles match and which types get bound.
     */
    private static final Class<?> enterpriseListenerType;
    private static final Class<?> develocityListenerType;

    private static final Class<?> buildScanApiType;
    private static final Class<?> internalBuildScanApiType;

    static {
        enterpriseListenerType = GradleEnterpriseListener.class;
        develocityListenerType = DevelocityListener.class;
        buildScanApiType = BuildScanApiInternal.class;
        internalBuildScanApiType = com.torronix.develocity.agent.maven.scan.extension.internal.api.BuildScanApiInternal.class;
    }

    private static final Logger log = LoggerFactory.getLogger(ListenerRegistrar.class);

    private final DefaultPlexusContainer plexusContainer;
    private final Worker worker;

    @Inject
    public ListenerRegistrar(DefaultPlexusContainer plexusContainer, Worker worker) {
        this.plexusContainer = plexusContainer;
        this.worker = worker;
    }

    @Override
    public void init(EventSpy.Context context) {
        // The module does nothing until the container builds an injector from it in
        // addPlexusInjector below, and all realm work happens in configure().
        ExtensionModule extension = new ExtensionModule() {

            // We use this module to configure the new plexus Injector with the relevant listeners.

            @Override
            protected void configure() {
                // The anonymous module shares the extension's loader, so this is the realm the
                // imported packages come from; when it is one of the container's realms, the check
                // below leaves it out as a target.
                ClassLoader pluginClassLoader = getClass().getClassLoader();

                for (ClassRealm realm : plexusContainer.getClassWorld().getRealms()) {
                    if (realm.equals(pluginClassLoader)) {
                        continue;
                    }

                    // Each realm is handled in turn while configure() runs. Catching Throwable means a
                    // failure in one realm, class-loading errors included, is logged and leaves
                    // the other realms untouched.
                    {
                        try {
                            // Makes the listener and API packages of this extension visible to the realm.
                            DelegatingClassLoader pluginDelegatingClassLoader = new DelegatingClassLoader(pluginClassLoader);
                            // A new delegating loader is made per realm, and imports are keyed by
                            // package name. Classes in these packages therefore resolve to the
                            // extension's copies, so the listener Class objects tested in
                            // bindListenerType are the same ones the realm's classes implement.
                            realm.importFrom(pluginDelegatingClassLoader, enterpriseListenerType.getPackage().getName());
                            realm.importFrom(pluginDelegatingClassLoader, develocityListenerType.getPackage().getName());
                            realm.importFrom(pluginDelegatingClassLoader, buildScanApiType.getPackage().getName());
                            realm.importFrom(pluginDelegatingClassLoader, internalBuildScanApiType.getPackage().getName());
                            // Descriptor bindings run before the scan. An exception from either
                            // step, such as a listed implementation class that fails to load,
                            // skips the rest of this realm, including the scan.
                            registerComponents(binder(), realm);
                            bindScannedTypes(binder(), realm);
                        } catch (Throwable t) {
                            log.error("Error initializing listeners in realm '{}'", realm.getId(), t);
                        }
                    }
                }
            }
        };
        plexusContainer.addPlexusInjector(Collections.emptyList(), extension);
    }

    /**
     * Each components.xml resource the realm finds is parsed in turn, and an exception from one
     * descriptor stops the remaining descriptors of that realm.
     */
    private static void registerComponents(Binder binder, ClassRealm realm)
        throws Exception {

        for (Enumeration<URL> en=realm.findResources("META-INF/plexus/components.xml"); en.hasMoreElements(); ) {
            parseComponentsXml(en.nextElement(), binder, realm);
        }
    }

    private static void parseComponentsXml(URL location, Binder binder, ClassRealm realm)
        throws Exception {

        log.debug("Parsing 'components.xml' at {}", location);

        try (XmlStreamReader in = new XmlStreamReader(Streams.open(location))) {

            final Xpp3Dom dom = Xpp3DomBuilder.build(in);

            final Xpp3Dom components = dom.getChild("components");

            if (components == null) {
                return;
            }

            for (Xpp3Dom component : components.getChildren("component")) {

                final Xpp3Dom implementation = component.getChild("implementation");
                final Xpp3Dom role = component.getChild("role");

                if (implementation == null || role == null) {
                    continue;
                }

                // The role text must equal a listener interface's fully qualified name exactly,
                // with no trimming. A class listed under such a role that implements neither
                // interface is still loaded, but bindListenerType then ignores it.
                if (enterpriseListenerType.getName().equals(role.getValue())
                    || develocityListenerType.getName().equals(role.getValue())) {

                    bindListenerType(
                        binder,
                        realm.loadClass(implementation.getValue())
                    );
                }
            }
        }
    }

    private static void bindScannedTypes(Binder binder, ClassRealm realm) {

        // URLClassSpace bases the scan on the realm's URLs. The qualifier found on each type is
        // ignored, and every reported type goes to bindListenerType, which drops types that
        // implement neither listener interface. A type that is also listed in components.xml
        // reaches bindListenerType a second time.
        new SpaceScanner(new URLClassSpace(realm)).accept(new QualifiedTypeVisitor((type, qualifier) -> bindListenerType(binder, type)));
    }

    /**
     * DevelocityListener is checked first, so a type implementing both interfaces is bound only as
     * a DevelocityListener. Example: a.b.MyListener implementing GradleEnterpriseListener is bound
     * as GradleEnterpriseListener named "a.b.MyListener". The casts below rest on the
     * isAssignableFrom check just made.
     */
    @SuppressWarnings("unchecked")
    private static void bindListenerType(Binder binder, Class<?> type) {

        if (develocityListenerType.isAssignableFrom(type)) {

            binder.bind((Class<DevelocityListener>) develocityListenerType)
                .annotatedWith(Names.named(type.getName()))
                .to((Class<? extends DevelocityListener>) type);
        } else if (enterpriseListenerType.isAssignableFrom(type)) {

            binder.bind((Class<GradleEnterpriseListener>) enterpriseListenerType)
                .annotatedWith(Names.named(type.getName()))
                .to((Class<? extends GradleEnterpriseListener>) type);

        }

    }

    // Delegates class lookups to the given loader, refusing re-entrant lookups.
    private static class DelegatingClassLoader extends ClassLoader {

        private final ClassLoader parent;
        /**
         * The flag is set while a lookup is forwarded. A nested lookup that reaches findClass
         * meanwhile fails with ClassNotFoundException instead of recursing. The flag is shared by
         * all threads, so a concurrent lookup from another thread fails the same way.
         */
        private final AtomicBoolean loading = new AtomicBoolean(false);

        private DelegatingClassLoader(ClassLoader parent) {
            super(null);
            this.parent = parent;
        }

        @Override
        protected Class<?> findClass(String name)
            throws ClassNotFoundException {

            if (loading.compareAndSet(false, true)) {
                try {
                    return parent.loadClass(name);
                } finally {
                    // The flag is reset in finally, so a ClassNotFoundException or error from the
                    // parent does not leave the loader refusing every later lookup.
                    loading.set(false);
                }
            }

            throw new ClassNotFoundException(name);
        }
    }

}
