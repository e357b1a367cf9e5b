/*
 * Registers three implementations of MojoInterceptor, including the Surefire and Failsafe
 * integration-test hooks, so that each is applied to mojos through the shared binding mechanism.
 */
package com.torronix.maven.testing.hooks;

import com.torronix.maven.common.inject.BindingModule;
import com.torronix.maven.mojo.config.property.MojoInterceptor;

public class HookModule extends BindingModule {

    @Override
    protected void configure() {
        bindImplementation(MojoInterceptor.class, DefaultHook.class);
        bindImplementation(MojoInterceptor.class, SurefireHook.class);
        bindImplementation(MojoInterceptor.class, IntegrationTestHook.class);
    }
}
