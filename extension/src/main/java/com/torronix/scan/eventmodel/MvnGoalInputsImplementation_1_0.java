/*
 * Event payload pairing a long id with an optional class loader hash; the hash array is stored
 * without a null check and may be absent.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;

@MavenVersion
@MavenExtensionVersion
public class MvnGoalInputsImplementation_1_0 implements EventData {

    public final long id;
    @Nullable
    public final byte[] classLoaderHash;

    @JsonCreator
    public MvnGoalInputsImplementation_1_0(long id, @Nullable byte[] classLoaderHash) {
        this.id = id;
        this.classLoaderHash = classLoaderHash;
    }

}
