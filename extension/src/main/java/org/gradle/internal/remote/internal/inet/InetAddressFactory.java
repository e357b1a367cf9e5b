package org.gradle.internal.remote.internal.inet;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Names this machine for the origin of cache entries.
 */
public class InetAddressFactory {

    /**
     * The local host name, or null when it cannot be resolved.
     */
    public String getHostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return null;
        }
    }
}
