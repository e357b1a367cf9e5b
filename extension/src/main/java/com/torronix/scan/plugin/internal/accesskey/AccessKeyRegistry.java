/*
 * Lookup contract from a server host to its access key. EMPTY is a shared registry that knows no
 * hosts and returns an empty Optional for every host; the loader uses it when there is no
 * environment value and no file.
 */
package com.torronix.scan.plugin.internal.accesskey;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;

public interface AccessKeyRegistry {

    AccessKeyRegistry EMPTY = new AccessKeyRegistry() {
        @Override
        public Optional<String> getAccessKey(String host) {
            return Optional.empty();
        }

        @Override
        public Set<String> getHosts() {
            return Collections.emptySet();
        }
    };

    Optional<String> getAccessKey(String host);

    Set<String> getHosts();
}
