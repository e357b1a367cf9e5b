/*
 * Event payload with one boolean flag, enabled, set through the Jackson creator constructor;
 * because it is a primitive it can never be null.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;

@MavenVersion
@MavenExtensionVersion
public class MvnGoalInputsFileFingerprintSetting_1_0 implements EventData {

    public final boolean enabled;

    @JsonCreator
    public MvnGoalInputsFileFingerprintSetting_1_0(boolean enabled) {
        this.enabled = enabled;
    }

}
