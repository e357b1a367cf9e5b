/*
 * Holds the state shared by the mojo event handler and the reference registry: the fork parent map
 * and the id store that numbers parent-aware execution ids. The fields are package-private so both
 * classes read the same instances.
 */
package com.torronix.maven.scan.extension.mojoexecution;

import com.torronix.scan.plugin.internal.hashing.IdAllocator;
import com.torronix.scan.plugin.internal.hashing.IdStore;

public final class MojoExecutionIdHolder {

    final MojoExecutionParentMap parents = new MojoExecutionParentMap();

    final IdStore<ParentAwareMojoExecutionId> idStore = IdAllocator.withDefaultHasher();

}
