/*
 * Extends the scope-id event with a required workspace id, checked after the parent constructor
 * has stored and checked the build invocation id.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;

@MavenVersion
@MavenExtensionVersion
public class MvnScopeIds_1_1 extends MvnScopeIds_1_0 {

    public final String workspaceId;

    @JsonCreator
    public MvnScopeIds_1_1(String buildInvocationId, String workspaceId) {
        super(buildInvocationId);
        this.workspaceId = Preconditions.checkNotNull(workspaceId);
    }

}
