package com.torronix.scan.plugin.internal.env.system;

import com.torronix.scan.eventmodel.Nullable;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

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

    public String getProperty(String name) {
        return System.getProperty(name);
    }

    public OperatingSystem getOperatingSystem() {
        return new OperatingSystem(System.getProperty("os.name"));
    }

    @Nullable
    public String getLocalHostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The addresses of the network interfaces that are up, loopback left out.
     */
    public List<InetAddress> getNetworkAddresses() {
        List<InetAddress> addresses = new ArrayList<>();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    addresses.addAll(Collections.list(networkInterface.getInetAddresses()));
                }
            }
        } catch (Exception e) {
            // no interfaces can be listed: none are reported
        }
        return addresses;
    }

    public static final class OperatingSystem {
        private final String name;

        private OperatingSystem(String name) {
            this.name = name == null ? "" : name;
        }

        /**
         * "windows", "mac", "linux", else the name in lower case, e.g. "freebsd".
         */
        public String getFamily() {
            String lowerName = name.toLowerCase(Locale.ROOT);
            if (lowerName.startsWith("windows")) {
                return "windows";
            } else if (lowerName.startsWith("mac") || lowerName.startsWith("darwin")) {
                return "mac";
            } else if (lowerName.startsWith("linux")) {
                return "linux";
            }
            return lowerName;
        }
    }

}
