package com.torronix.scan.client.transport;

import java.util.Optional;

public interface AccessKeyProvider {

    /**
     * Obtain an access key for the given hostname, if any.
     */
    Optional<String> forHostname(String hostname);

    AccessKeyProvider EMPTY = hostname -> Optional.empty();
}
