/*
 * Event payload holding one required build invocation id string, checked for null in the Jackson
 * creator constructor.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;

@MavenVersion
@MavenExtensionVersion
public class MvnScopeIds_1_0 implements EventData {

    public final String buildInvocationId;

    @JsonCreator
    public MvnScopeIds_1_0(String buildInvocationId) {
        this.buildInvocationId = Preconditions.checkNotNull(buildInvocationId);
    }

}
