/*
 * Version constants parsed once at class load. CURRENT points at the newest of them, 3.6.1.
 */
package com.torronix.maven.scan.extension.version;

import com.torronix.scan.common.version.Version;

public final class ServerVersions {

    public static final Version V3_3_1 = Version.parse("3.3.1");
    public static final Version V3_5_0 = Version.parse("3.5.0");
    public static final Version V3_6_0 = Version.parse("3.6.0");
    public static final Version V3_6_1 = Version.parse("3.6.1");

    public static final Version CURRENT = V3_6_1;

}
