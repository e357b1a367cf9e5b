/*
 * Handle linking one parent-aware mojo execution id to the id store it draws its numeric id from;
 * the handler reads getId at start and calls release at finish.
 */
package com.torronix.maven.scan.extension.mojoexecution;

import com.torronix.scan.plugin.internal.hashing.IdentifiedObject;
import com.torronix.scan.plugin.internal.hashing.IdStore;

public final class MojoExecutionIdRef extends IdentifiedObject<ParentAwareMojoExecutionId> {

    MojoExecutionIdRef(IdStore<ParentAwareMojoExecutionId> mojoExecutionIdStore, ParentAwareMojoExecutionId mojoExecutionId) {
        super(mojoExecutionIdStore, mojoExecutionId);
    }

}
