package com.torronix.scan.plugin.internal.env.system;

import com.torronix.scan.eventmodel.Nullable;

import java.net.InetAddress;
import java.util.function.Consumer;

/**
 * Resolves the public (canonical) hostname of this machine once, on first use, and keeps it.
 */
public final class PublicHostnameHolder {

    private boolean resolved;
    private String hostname;

    private PublicHostnameHolder() {
    }

    public static PublicHostnameHolder create() {
        return new PublicHostnameHolder();
    }

    /**
     * Returns null, after passing a warning to the given consumer, when the hostname cannot be resolved.
     */
    @Nullable
    public synchronized String resolve(Consumer<String> warning) {
        if (!resolved) {
            resolved = true;
            try {
                hostname = InetAddress.getLocalHost().getCanonicalHostName();
            } catch (Exception e) {
                warning.accept("Could not resolve the public hostname of this machine: " + e.getMessage());
            }
        }
        return hostname;
    }

}
