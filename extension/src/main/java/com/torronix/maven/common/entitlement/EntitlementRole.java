package com.torronix.maven.common.entitlement;

/**
 * The features a token can grant, named as in the token's roles.
 */
public enum EntitlementRole {

    MAVEN_BUILD_SCANS,
    MAVEN_LOCAL_BUILD_CACHE,
    MAVEN_REMOTE_BUILD_CACHE,

}
