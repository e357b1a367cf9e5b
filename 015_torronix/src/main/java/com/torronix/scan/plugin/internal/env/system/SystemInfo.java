package com.torronix.scan.plugin.internal.env.system;

import com.torronix.scan.eventmodel.Nullable;

/**
 * What the build scan reports about the machine and the user running the build.
 */
public final class SystemInfo {

    private SystemInfo() {
    }

    public static SystemInfo current() {
        return new SystemInfo();
    }

    @Nullable
    public String getUsername() {
        return System.getProperty("user.name");
    }

}
