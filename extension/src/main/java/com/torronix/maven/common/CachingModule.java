/*
 * Guice module that binds the interactive input and output handlers to their default
 * implementations, registers MavenLoggers through bindImplementation, and installs the scope and
 * entitlement modules. It also provides a Prompter that is built from those two bound handlers.
 */
package com.torronix.maven.common;

import com.google.inject.Provides;
import com.torronix.maven.common.entitlement.EntitlementModule;
import com.torronix.maven.common.inject.BindingModule;
import com.torronix.maven.common.inject.ScopeModule;
import com.torronix.maven.common.logging.MavenLoggers;
import com.torronix.maven.extension.internal.dep.org.codehaus.plexus.components.interactivity.DefaultInputHandler;
import com.torronix.maven.extension.internal.dep.org.codehaus.plexus.components.interactivity.DefaultOutputHandler;
import com.torronix.maven.extension.internal.dep.org.codehaus.plexus.components.interactivity.DefaultPrompter;
import com.torronix.maven.extension.internal.dep.org.codehaus.plexus.components.interactivity.InputHandler;
import com.torronix.maven.extension.internal.dep.org.codehaus.plexus.components.interactivity.OutputHandler;
import com.torronix.maven.extension.internal.dep.org.codehaus.plexus.components.interactivity.Prompter;

import java.lang.reflect.Field;

import org.apache.maven.AbstractMavenLifecycleParticipant;

public class CachingModule extends BindingModule {
    @Override
    protected void configure() {
        bind(InputHandler.class).to(DefaultInputHandler.class);
        bind(OutputHandler.class).to(DefaultOutputHandler.class);
        bindImplementation(AbstractMavenLifecycleParticipant.class, MavenLoggers.class);
        install(new ScopeModule());
        install(new EntitlementModule());
    }

    // The prompter's handler fields are private, so they are injected reflectively.
    @Provides
    Prompter createPrompter(InputHandler inputHandler, OutputHandler outputHandler) throws NoSuchFieldException, IllegalAccessException {
        // Created directly rather than by Guice, so its handler fields stay unset until they are
        // filled in below.
        DefaultPrompter prompter = new DefaultPrompter();
        Class<? extends DefaultPrompter> prompterClass = prompter.getClass();
        // getDeclaredField looks only at fields declared on DefaultPrompter itself; a missing
        // field makes NoSuchFieldException escape the provider, and Guice reports that as a
        // provisioning failure.
        Field inputHandlerField = prompterClass.getDeclaredField("inputHandler");
        // setAccessible(true) must come before set, or the write to the private field throws
        // IllegalAccessException.
        inputHandlerField.setAccessible(true);
        inputHandlerField.set(prompter, inputHandler);
        Field outputHandlerField = prompterClass.getDeclaredField("outputHandler");
        outputHandlerField.setAccessible(true);
        outputHandlerField.set(prompter, outputHandler);
        return prompter;
    }

}
