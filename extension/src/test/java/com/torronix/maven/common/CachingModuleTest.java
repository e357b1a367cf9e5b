package com.torronix.maven.common;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.OutOfScopeException;
import com.google.inject.ProvisionException;
import com.google.inject.name.Names;
import com.torronix.maven.common.h.config.DefaultSettings;
import com.torronix.maven.extension.internal.dep.org.codehaus.plexus.components.interactivity.Prompter;

import org.apache.maven.AbstractMavenLifecycleParticipant;
import org.apache.maven.execution.DefaultMavenExecutionRequest;
import org.apache.maven.execution.DefaultMavenExecutionResult;
import org.apache.maven.execution.MavenSession;
import org.junit.Test;

public class CachingModuleTest {

    @Test
    public void sessionScopedSettingsLiveForOneSession() throws Exception {
        Injector injector = Guice.createInjector(new CachingModule());
        assertNotNull(injector.getInstance(Prompter.class));
        AbstractMavenLifecycleParticipant sessionScope = injector.getInstance(
            Key.get(AbstractMavenLifecycleParticipant.class, Names.named("com.torronix.maven.common.inject.SessionScope")));

        sessionScope.afterSessionStart(session());
        DefaultSettings first = injector.getInstance(DefaultSettings.class);
        assertSame(first, injector.getInstance(DefaultSettings.class));
        sessionScope.afterSessionEnd(null);
        try {
            injector.getInstance(DefaultSettings.class);
            fail();
        } catch (ProvisionException e) {
            assertSame(OutOfScopeException.class, e.getCause().getClass());
        }

        sessionScope.afterSessionStart(session());
        assertNotEquals(first.getInvocationId(), injector.getInstance(DefaultSettings.class).getInvocationId());
    }

    private static MavenSession session() {
        return new MavenSession(null, null, new DefaultMavenExecutionRequest(), new DefaultMavenExecutionResult());
    }
}
