/*
 * Guice bindings that connect the scan extension's implementations to Maven's hook types, namely
 * the mojo execution listener, the lifecycle participant and the event spy, and to the extension's
 * own shared interfaces.
 */
package com.torronix.maven.scan.extension;

import com.google.inject.Scopes;
import com.torronix.maven.common.configuration.Enablement;
import com.torronix.maven.common.mojo.MojoListener;
import com.torronix.maven.common.inject.BindingModule;
import com.torronix.maven.mojo.MvnAccessKeyProvisioner;
import com.torronix.maven.scan.extension.lifecycle.AccessKeyProvisioner;
import com.torronix.maven.scan.extension.lifecycle.MojoEventListener;
import com.torronix.maven.scan.extension.lifecycle.ScanLifecycleParticipant;
import com.torronix.maven.scan.extension.testevents.TestCapturer;
import com.torronix.scan.plugin.internal.service.MutableServer;

import org.apache.maven.AbstractMavenLifecycleParticipant;
import org.apache.maven.execution.MojoExecutionListener;

public class BuildScanModule extends BindingModule {
    protected void configure() {
        bindImplementation(MojoListener.class, TestCapturer.class);
        bindEventSpy(MvnBuildScanExtension.class);
        // The event spy is one instance, and it is also the extension's Enablement.
        bind(MvnBuildScanExtension.class).in(Scopes.SINGLETON);
        bind(Enablement.class).to(MvnBuildScanExtension.class);
        // MojoEventListener receives Maven's mojo execution callbacks.
        bindImplementation(MojoExecutionListener.class, MojoEventListener.class);
        bindImplementation(AbstractMavenLifecycleParticipant.class, ScanLifecycleParticipant.class);
        // Eager: Guice builds the single MutableServer when the injector is created, not on first
        // injection, and every consumer gets that same instance.
        bind(MutableServer.class).asEagerSingleton();
        // Requests for MvnAccessKeyProvisioner resolve to AccessKeyProvisioner.
        bind(MvnAccessKeyProvisioner.class).to(AccessKeyProvisioner.class);
    }
}
