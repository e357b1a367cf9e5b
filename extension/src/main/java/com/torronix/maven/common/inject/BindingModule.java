/*
 * Base Guice module whose helpers bind each implementation under a Names.named key equal to a
 * class name, so several implementations of one type can be bound side by side. bindEventSpy goes
 * through bindImplementation, which names the binding after the implementing class; bindInstance
 * names it after the instance's runtime class. Every helper ends in namedBinding.
 */
package com.torronix.maven.common.inject;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.binder.LinkedBindingBuilder;
import com.google.inject.binder.ScopedBindingBuilder;
import com.google.inject.name.Names;

import org.apache.maven.eventspy.EventSpy;

public abstract class BindingModule extends AbstractModule {

    protected void bindEventSpy(Class<? extends EventSpy> eventSpyClass) {
        // Singleton, so each spy class gets one shared instance.
        bindImplementation(EventSpy.class, eventSpyClass).in(Scopes.SINGLETON);
    }

    protected <T> ScopedBindingBuilder bindImplementation(Class<T> implementedType, Class<? extends T> implementedBy) {
        return bindNamedImplementation(implementedType, implementedBy.getName(), implementedBy);
    }

    protected <T> ScopedBindingBuilder bindNamedImplementation(Class<T> clazz, String name, Class<? extends T> implementation) {
        return namedBinding(clazz, name).to(implementation);
    }

    protected <T> void bindInstance(Class<T> type, T instance) {
        // Uses the runtime class name, so a subclass instance is keyed by the subclass name, not
        // by the bound type.
        namedBinding(type, instance.getClass().getName())
                .toInstance(instance);
    }

    private <T> LinkedBindingBuilder<T> namedBinding(Class<T> clazz, String name) {
        return bind(clazz)
                .annotatedWith(Names.named(name));
    }

}
