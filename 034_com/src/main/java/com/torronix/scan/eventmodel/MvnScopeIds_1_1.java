/*
 * Extends MvnScopeIds_1_0 with a workspace id, so an instance carries both ids. Its own
 * constructor and toString replace the parent's for Jackson and for printing.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;

@MavenVersion
@MavenExtensionVersion
public class MvnScopeIds_1_1 extends MvnScopeIds_1_0 {
    public final String workspaceId;

    @JsonCreator
    public MvnScopeIds_1_1(String buildInvocationId, String workspaceId) {
        // super must run first, so buildInvocationId is checked and stored before workspaceId;
        // toString still prints workspaceId first.
        super(buildInvocationId);
        this.workspaceId = Preconditions.checkNotNull(workspaceId);
    }

    @Override
    public String toString() {
        return "MvnScopeIds_1_1{" +
            "workspaceId='" + workspaceId + '\'' +
            ", buildInvocationId='" + buildInvocationId + '\'' +
            '}';
    }
}
