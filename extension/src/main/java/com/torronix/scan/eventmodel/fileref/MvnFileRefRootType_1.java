/*
 * Three root kinds for a file reference: workspace, Maven local repository or absolute.
 */
package com.torronix.scan.eventmodel.fileref;

import com.torronix.scan.eventmodel.MavenExtensionVersion;

@MavenExtensionVersion
public enum MvnFileRefRootType_1 {
    @MavenExtensionVersion WORKSPACE,
    @MavenExtensionVersion MAVEN_LOCAL_REPOSITORY,
    @MavenExtensionVersion ABSOLUTE
}
