/*
 * Named injection module that always installs the scan core bindings. Unless the build scan gate
 * reports disabled, it also installs the core, cache and scan service modules.
 */
package com.torronix.maven.extension;

import com.torronix.maven.common.BuildScanGate;
import com.torronix.maven.common.CoreModule;
import com.torronix.maven.common.inject.BaseModule;
import com.torronix.maven.cache.core.module.CacheModule;
import com.torronix.maven.scan.extension.ScanCoreModule;
import com.torronix.maven.scan.extension.ScanServiceModule;

import javax.inject.Named;

@Named
public class GradleEnterpriseExtension extends BaseModule {

    @Override
    protected void configure() {
        install(new ScanCoreModule());

        // Only the scan core module is installed in this case
        if (BuildScanGate.isDisabled()) {
            return;
        }

        install(new CoreModule());
        install(new CacheModule());
        install(new ScanServiceModule());
    }

}
