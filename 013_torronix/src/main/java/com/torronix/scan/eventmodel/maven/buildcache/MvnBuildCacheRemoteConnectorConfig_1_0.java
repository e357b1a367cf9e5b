/*
 * Immutable record of a remote build cache connector's configuration: an authentication type plus
 * six on/off settings covering protocol, expect-continue, storing, authentication, server trust
 * and edge discovery. The six flags are primitives and cannot be null. The authentication type is
 * stored as passed, without a check. equals, hashCode and toString all cover the same seven
 * fields, so equal instances hash alike.
 */
package com.torronix.scan.eventmodel.maven.buildcache;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.maven.MavenExtensionVersion;
import com.torronix.scan.eventmodel.maven.MavenVersion;

import java.util.Objects;

@MavenVersion(since = "3.3.1")
@MavenExtensionVersion(since = "2.0")
public class MvnBuildCacheRemoteConnectorConfig_1_0 {

  /**
   * The only reference field. equals compares it by identity and hashCode counts it as 0 when
   * null.
   */
  public final MvnBuildCachingRemoteAuthenticationType_1 authenticationType;
  public final boolean allowInsecureProtocol;
  public final boolean useExpectContinue;
  public final boolean storeEnabled;
  public final boolean authenticated;
  public final boolean allowUntrustedServer;
  public final boolean useEdgeDiscovery;

  @JsonCreator
  public MvnBuildCacheRemoteConnectorConfig_1_0(
      MvnBuildCachingRemoteAuthenticationType_1 authenticationType,
      boolean allowInsecureProtocol,
      boolean useExpectContinue,
      boolean storeEnabled,
      boolean authenticated,
      boolean allowUntrustedServer,
      boolean useEdgeDiscovery
  ) {
    this.authenticationType = authenticationType;
    this.allowInsecureProtocol = allowInsecureProtocol;
    this.useExpectContinue = useExpectContinue;
    this.storeEnabled = storeEnabled;
    this.authenticated = authenticated;
    this.allowUntrustedServer = allowUntrustedServer;
    this.useEdgeDiscovery = useEdgeDiscovery;
  }

  @Override
  public boolean equals(Object o) {
    // There is no this == o shortcut, so comparing an instance with itself runs the full field
    // comparison, which still returns true.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    MvnBuildCacheRemoteConnectorConfig_1_0 that = (MvnBuildCacheRemoteConnectorConfig_1_0) o;
    // Objects.equals boxes each boolean to Boolean and compares by value, which gives the same
    // result as ==.
    return authenticationType == that.authenticationType &&
        Objects.equals(allowInsecureProtocol, that.allowInsecureProtocol) &&
        Objects.equals(useExpectContinue, that.useExpectContinue) &&
        Objects.equals(storeEnabled, that.storeEnabled) &&
        Objects.equals(authenticated, that.authenticated) &&
        Objects.equals(allowUntrustedServer, that.allowUntrustedServer) &&
        Objects.equals(useEdgeDiscovery, that.useEdgeDiscovery);
  }

  @Override
  public int hashCode() {
    // Each boolean is boxed before hashing, so at its position true adds 1231 and false adds 1237.
    return Objects.hash(authenticationType, allowInsecureProtocol, useExpectContinue, storeEnabled, authenticated, allowUntrustedServer, useEdgeDiscovery);
  }

  @Override
  public String toString() {
    return "MvnBuildCacheRemoteConnectorConfig_1_0{" +
        "authenticationType=" + authenticationType +
        ", allowInsecureProtocol=" + allowInsecureProtocol +
        ", useExpectContinue=" + useExpectContinue +
        ", storeEnabled=" + storeEnabled +
        ", authenticated=" + authenticated +
        ", allowUntrustedServer=" + allowUntrustedServer +
        ", useEdgeDiscovery=" + useEdgeDiscovery +
        '}';
  }
}
