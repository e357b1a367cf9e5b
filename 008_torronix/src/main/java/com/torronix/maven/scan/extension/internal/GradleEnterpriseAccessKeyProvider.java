/*
 * Resolves the access key once, lazily, from the GRADLE_ENTERPRISE_ACCESS_KEY environment variable
 * and a keys.properties path obtained from the storage directory provider. It caches either the
 * key or the failure. The injection entry point get(), isAccessKeyMissing() and the session-end
 * hook all go through resolveAccessKey, so whichever is called first does the lookup. A failed
 * lookup does not throw right away: callers see a null key, and afterSessionEnd rethrows the
 * stored failure.
 */
package com.torronix.maven.scan.extension.internal;

import com.torronix.enterprise.agent.accesskey.AccessKey;
import com.torronix.enterprise.agent.accesskey.AccessKeyResolver;
import com.torronix.maven.common.configuration.StorageDirectoryProvider;
import com.torronix.nullability.Nullable;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.apache.maven.AbstractMavenLifecycleParticipant;
import org.apache.maven.MavenExecutionException;
import org.apache.maven.execution.MavenSession;

@Singleton
public final class GradleEnterpriseAccessKeyProvider extends AbstractMavenLifecycleParticipant
    implements Provider<AccessKey> {

  private final StorageDirectoryProvider storageDirectory;
  @Nullable private AccessKey accessKey;
  private boolean initialized; // Resolve only once, also after a failure
  @Nullable private MavenExecutionException failure;

  @Inject
  GradleEnterpriseAccessKeyProvider(StorageDirectoryProvider storageDirectory) {
    this.storageDirectory = storageDirectory;
  }

  /**
   * Returns null both when no key resolved and when resolution failed. Only afterSessionEnd tells
   * these two cases apart, by throwing.
   */
  public AccessKey resolveAccessKey() {
    if (!initialized) {
      File accessKeysFile = storageDirectory.getSubdirectorySupplier("keys.properties").get().toFile();
      String accessKeyProviderValue = System.getenv("GRADLE_ENTERPRISE_ACCESS_KEY");
      AccessKeyResolver.Result resolvedKey = AccessKeyResolver.resolve(accessKeyProviderValue, accessKeysFile);
      if (resolvedKey.isFailure()) {
        AccessKeyResolver.Failure cause = resolvedKey.getFailure();
        RuntimeException error = cause.toException("GRADLE_ENTERPRISE_ACCESS_KEY", accessKeysFile);
        // The error is kept and thrown when the session ends.
        failure = new MavenExecutionException(error.getMessage(), error.getCause());
      } else {
        accessKey = resolvedKey.getAccessKey();
      }
      initialized = true;
    }
    return accessKey;
  }

  @Override
  public void afterSessionEnd(MavenSession session) throws MavenExecutionException {
    // Resolves here too, so that a misconfiguration is still reported at the end of a build in
    // which nothing requested the key.
    resolveAccessKey();
    if (failure != null) {
      throw failure;
    }
  }

  boolean isAccessKeyMissing() {
    resolveAccessKey();
    // True both when no key is configured and when resolution failed.
    return accessKey == null;
  }

  @Override
  public AccessKey get() {
    return resolveAccessKey();
  }
}
