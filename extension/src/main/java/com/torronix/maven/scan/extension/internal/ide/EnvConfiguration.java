/*
 * Reads the IDE plugin's on/off switch and its port from system info.
 */
package com.torronix.maven.scan.extension.internal.ide;

import com.torronix.scan.eventmodel.Nullable;
import com.torronix.scan.plugin.internal.env.system.SystemInfo;

public class EnvConfiguration {

    final boolean enabled;
    @Nullable
    final String portString;

    /**
     * Only the exact string "true" turns the plugin on; any other value, or none at all, leaves it
     * off. The port stays raw text until IdeEventTypes.checkIn parses it.
     */
    public static EnvConfiguration fromSystemInfo(SystemInfo systemInfo) {
        return new EnvConfiguration(
            "true".equals(systemInfo.getProperty(DevelocityIdePluginConstants.enabledPropertyName)),
            systemInfo.getProperty(DevelocityIdePluginConstants.portPropertyName)
        );
    }

    private EnvConfiguration(boolean enabled, @Nullable String portString) {
        this.enabled = enabled;
        this.portString = portString;
    }
}
