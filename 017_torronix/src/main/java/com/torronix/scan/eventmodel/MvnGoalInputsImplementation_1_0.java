/*
 * Holds an id and an optional class loader hash. No field is validated.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Arrays;

@MavenVersion @MavenExtensionVersion
public class MvnGoalInputsImplementation_1_0 implements EventData {

    /**
     * The ID of the implementation.
     */
    public final long id;

    /**
     * The hash of the class loader, may be null.
     */
    @Nullable
    public final byte[] classLoaderHash;

    @JsonCreator
    public MvnGoalInputsImplementation_1_0(long id, @Nullable byte[] classLoaderHash) {
        this.id = id;
        // The array is stored by reference, so its contents stay under the caller's control.
        this.classLoaderHash = classLoaderHash;
    }

    @Override
    public String toString() {
        return "MvnGoalInputsImplementation_1_0{" +
            "id=" + id +
            ", classLoaderHash=" + Arrays.toString(classLoaderHash) +
            '}';
    }
}
