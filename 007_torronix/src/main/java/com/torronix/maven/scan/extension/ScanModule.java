/*
 * Configures the scan extension through PluginModule helpers. It binds BuildScanBindings to
 * TestCapturer, adds MvnBuildScanExtension as an event spy, and binds BuildScanMojoListener as the
 * MojoExecutionListener implementation.
 */
package com.torronix.maven.scan.extension;

import com.torronix.maven.common.binding.BuildScanBindings;
import com.torronix.maven.common.scope.PluginModule;
import com.torronix.maven.scan.extension.lifecycle.capture.tests.TestCapturer;
import com.torronix.maven.scan.extension.lifecycle.BuildScanMojoListener;

import org.apache.maven.execution.MojoExecutionListener;

public class ScanModule extends PluginModule {

    @SuppressWarnings("unchecked")
    @Override
    protected void configure() {
        bindImplementation(
                BuildScanBindings.class,
                TestCapturer.class
        );

        addEventSpy(
                MvnBuildScanExtension.class
        );

        bindImplementation(
                MojoExecutionListener.class, BuildScanMojoListener.class
        );
    }

}
