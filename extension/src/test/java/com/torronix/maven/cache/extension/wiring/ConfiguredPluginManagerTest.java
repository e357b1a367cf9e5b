package com.torronix.maven.cache.extension.wiring;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Proxy;
import java.util.Collections;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MavenPluginManager;
import org.apache.maven.plugin.Mojo;
import org.apache.maven.plugin.MojoExecution;
import org.apache.maven.plugin.descriptor.MojoDescriptor;
import org.junit.Test;

public class ConfiguredPluginManagerTest {

    private final Mojo mojo = new AbstractMojo() {
        @Override
        public void execute() {
        }
    };

    private final MavenPluginManager maven = (MavenPluginManager) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[]{MavenPluginManager.class}, (proxy, method, args) -> mojo);

    @Test
    public void mojoIsWrappedForTheGoalExecutorOnlyWhileTheExtensionIsEnabled() throws Exception {
        MojoExecution execution = new MojoExecution(new MojoDescriptor());

        Mojo whenDisabled = new ConfiguredPluginManager(() -> null, () -> false, () -> maven, Collections::emptyList)
            .getConfiguredMojo(Mojo.class, null, execution);
        Mojo whenEnabled = new ConfiguredPluginManager(() -> null, () -> true, () -> maven, Collections::emptyList)
            .getConfiguredMojo(Mojo.class, null, execution);

        assertSame(mojo, whenDisabled);
        assertNotSame(mojo, whenEnabled);
    }
}
