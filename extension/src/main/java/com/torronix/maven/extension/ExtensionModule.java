/*
 * Named injection module that installs the caching, services and build-scan modules, so their
 * bindings are registered together.
 */
package com.torronix.maven.extension;

import com.torronix.maven.cache.extension.services.ServicesModule;
import com.torronix.maven.common.CachingModule;
import com.torronix.maven.common.inject.BindingModule;
import com.torronix.maven.scan.extension.BuildScanModule;

import javax.inject.Named;

@Named
public class ExtensionModule extends BindingModule {

    @Override
    protected void configure() {
        install(new CachingModule());
        install(new ServicesModule());
        install(new BuildScanModule());
    }

}
