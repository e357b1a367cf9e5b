/*
 * EventData with a required key and an optional value; the constructor rejects only a null key,
 * and equality is identity since equals isn't overridden.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;

@MavenVersion
@MavenExtensionVersion
public class MvnUserNamedValue_1_0 implements EventData {
    public final String key;
    @Nullable
    public final String value;

    @JsonCreator
    public MvnUserNamedValue_1_0(
        String key,
        @Nullable String value
    ) {
        this.key = Preconditions.checkNotNull(key);
        this.value = value;
    }
}
