/*
 * Wires up an interactive prompter for Guice. configure binds the input and output handler
 * interfaces to their default implementations, registers a lifecycle participant binding and
 * installs two further modules. providePrompter then builds the Prompter by placing those bound
 * handlers into a fresh DefaultPrompter.
 */
package com.torronix.maven.common;

import com.google.inject.Provides;
import com.torronix.maven.common.logging.MavenLoggerProvider;
import com.torronix.maven.common.scope.ExtensionModule;
import com.torronix.maven.common.scope.PluginModule;
import com.torronix.maven.common.token.TokenModule;
import com.torronix.maven.extension.internal.dep.org.codehaus.plexus.components.interactivity.DefaultInputHandler;
import com.torronix.maven.extension.internal.dep.org.codehaus.plexus.components.interactivity.DefaultOutputHandler;
import com.torronix.maven.extension.internal.dep.org.codehaus.plexus.components.interactivity.DefaultPrompter;
import com.torronix.maven.extension.internal.dep.org.codehaus.plexus.components.interactivity.InputHandler;
import com.torronix.maven.extension.internal.dep.org.codehaus.plexus.components.interactivity.OutputHandler;
import com.torronix.maven.extension.internal.dep.org.codehaus.plexus.components.interactivity.Prompter;

import java.lang.reflect.Field;

import org.apache.maven.AbstractMavenLifecycleParticipant;

public class PrompterModule extends PluginModule {

    @Override
    protected void configure() {
        bind(InputHandler.class).to(DefaultInputHandler.class);
        bind(OutputHandler.class).to(DefaultOutputHandler.class);
        addBinding(AbstractMavenLifecycleParticipant.class, MavenLoggerProvider.class);
        install(new ExtensionModule());
        install(new TokenModule());
    }

    @Provides
    Prompter providePrompter(InputHandler inputHandler, OutputHandler outputHandler) throws NoSuchFieldException, IllegalAccessException {
        // The handlers are set by reflection on the declared fields named inputHandler and
        // outputHandler. If either name is absent on the runtime class, getDeclaredField throws
        // NoSuchFieldException, which propagates out of the provider.
        DefaultPrompter prompter = new DefaultPrompter();
        Class<? extends DefaultPrompter> promperClass = prompter.getClass();
        Field din = promperClass.getDeclaredField("inputHandler");
        // setAccessible lets set write the field even when it is not public.
        din.setAccessible(true);
        din.set(prompter, inputHandler);
        Field dout = promperClass.getDeclaredField("outputHandler");
        dout.setAccessible(true);
        dout.set(prompter, outputHandler);
        return prompter;
    }

}
