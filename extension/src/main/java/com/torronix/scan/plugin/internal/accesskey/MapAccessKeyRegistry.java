/*
 * AccessKeyRegistry over a host-to-key map that it keeps by reference. Lookups match the host
 * string exactly. getHosts returns a sorted TreeSet copy, or the map's own empty key view when
 * there are no hosts.
 */
package com.torronix.scan.plugin.internal.accesskey;

import com.torronix.scan.eventmodel.Preconditions;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

final class MapAccessKeyRegistry implements AccessKeyRegistry {
    private final Map<String, String> keysByHost;

    MapAccessKeyRegistry(Map<String, String> keysByHost) {
        this.keysByHost = Preconditions.checkNotNull(keysByHost);
    }

    @Override
    public Optional<String> getAccessKey(String host) {
        return Optional.ofNullable(keysByHost.get(host));
    }

    @Override
    public Set<String> getHosts() {
        Set<String> hosts = keysByHost.keySet();
        return hosts.isEmpty() ? hosts : new TreeSet<>(hosts);
    }
}
