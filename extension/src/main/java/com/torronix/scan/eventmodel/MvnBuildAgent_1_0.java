/*
 * Immutable event payload describing the build agent: the user name, the local and public host
 * names and the IP addresses. Each of these may be null, so any of them can be absent, and Jackson
 * builds the payload through the annotated constructor.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;

import java.util.List;

@MavenVersion
@MavenExtensionVersion
public class MvnBuildAgent_1_0 implements EventData {
    @Nullable
    public final String username;
    @Nullable
    public final String localHostname;
    @Nullable
    public final String publicHostname;
    /**
     * The list reference is stored as given, so null and an empty list stay distinct values.
     */
    @Nullable
    public final List<String> ipAddresses;

    @JsonCreator
    public MvnBuildAgent_1_0(@Nullable String username,
                              @Nullable String localHostname,
                              @Nullable String publicHostname,
                              @Nullable List<String> ipAddresses) {
        this.username = username;
        this.localHostname = localHostname;
        this.publicHostname = publicHostname;
        this.ipAddresses = ipAddresses;
    }
}
