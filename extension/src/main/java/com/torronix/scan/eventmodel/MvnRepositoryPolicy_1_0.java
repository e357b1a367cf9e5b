/*
 * Event record for one repository policy: a long id, an enabled flag and two policy strings, which
 * Jackson fills in through the annotated constructor.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;

@MavenExtensionVersion
public final class MvnRepositoryPolicy_1_0 implements EventData {

    public final long id;
    public final boolean enabled;
    public final String updatePolicy;
    public final String checksumPolicy;

    @JsonCreator
    public MvnRepositoryPolicy_1_0(long id, boolean enabled, String updatePolicy, String checksumPolicy) {
        this.id = id;
        this.enabled = enabled;
        // Both policy strings go through Preconditions.checkNotNull before they are stored. id and
        // enabled are primitives and need no check.
        this.updatePolicy = Preconditions.checkNotNull(updatePolicy);
        this.checksumPolicy = Preconditions.checkNotNull(checksumPolicy);
    }

    @Override
    public String toString() {
        return "MvnRepositoryPolicy_1_0{" +
               "id=" + id +
               ", enabled=" + enabled +
               ", updatePolicy=" + updatePolicy +
               ", checksumPolicy=" + checksumPolicy +
               '}';
    }
}
