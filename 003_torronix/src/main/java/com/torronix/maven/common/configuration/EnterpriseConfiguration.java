/*
 * Declares the writable side of a configuration tree whose read-only side is
 * EnterpriseConfigurationView. Each nested interface extends the matching view and adds setters.
 * Each getter is overridden with a narrower return type, so navigating from the root through
 * server, storage directory, build cache (local with cleanup policy, remote with server and
 * credentials) and build scan gives writable nodes, while holders of the view type still see only
 * read methods. Id, URL and the untrusted flag are declared once in ServerConnectionConfiguration
 * and mixed into both the top-level server and the remote build cache server.
 */
package com.torronix.maven.common.configuration;

import com.torronix.annotations.Nullable;
import com.torronix.maven.common.configuration.model.PublishMode;
import com.torronix.obfuscation.KeepMethods;

import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.function.Function;

@KeepMethods
public interface EnterpriseConfiguration extends EnterpriseConfigurationView {

  void setEnabled(boolean enabled);

  /**
   * The covariant override gives a caller holding an EnterpriseConfiguration the writable server
   * node, while the inherited view signature keeps returning the read-only type to view holders.
   */
  @Override
  ServerConfiguration getServer();

  @Override
  StorageDirectoryConfiguration getStorageDirectory();

  @Override
  BuildCacheConfiguration getBuildCache();

  @Override
  BuildScanConfiguration getBuildScan();

  @KeepMethods
  interface ServerConfiguration extends EnterpriseConfigurationView.ServerView,
      ServerConnectionConfiguration {

    void setAccessKey(@Nullable String accessKey);

  }

  @KeepMethods
  interface StorageDirectoryConfiguration extends EnterpriseConfigurationView.StorageDirectoryView {

    void setPath(Path path);

  }

  @KeepMethods
  interface BuildCacheConfiguration extends EnterpriseConfigurationView.BuildCacheView {

    void setRequireClean(boolean requireClean);

    @Override
    LocalBuildCacheConfiguration getLocal();

    /**
     * Narrowing this return type is what lets a caller reach the remote server and its credentials
     * with setters, rather than stopping at the read-only remote view.
     */
    @Override
    RemoteBuildCacheConfiguration2 getRemote();

    @KeepMethods
    interface LocalBuildCacheConfiguration extends EnterpriseConfigurationView.BuildCacheView.LocalBuildCacheView {

      void setEnabled(boolean enabled);

      void setStoreEnabled(boolean storeEnabled);

      void setDirectory(Path directory);

      /**
       * Returns the writable cleanup policy, so its interval and retention period can be set from
       * the local cache node.
       */
      @Override
      CleanupPolicyConfiguration getCleanupPolicy();

      @KeepMethods
      interface CleanupPolicyConfiguration extends EnterpriseConfigurationView.BuildCacheView.LocalBuildCacheView.CleanupPolicyView {

        void setEnabled(boolean enabled);

        void setCleanupInterval(Duration cleanupInterval);

        void setRetentionPeriod(Duration retentionPeriod);

      }

    }

    @KeepMethods
    interface RemoteBuildCacheConfiguration2 extends EnterpriseConfigurationView.BuildCacheView.RemoteBuildCacheView {

      void setEnabled(boolean enabled);

      void setStoreEnabled(boolean storeEnabled);

      @Override
      RemoteBuildCacheServerConfiguration getServer();

      /**
       * Inherits from both the remote server view and ServerConnectionConfiguration, so id, URL
       * and the untrusted flag are set the same way as on the top-level server. The
       * insecure-protocol and expect-continue switches are added only here.
       */
      @KeepMethods
      interface RemoteBuildCacheServerConfiguration extends EnterpriseConfigurationView.BuildCacheView.RemoteBuildCacheView.RemoteBuildCacheServerView,
          ServerConnectionConfiguration {

        void setAllowInsecureProtocol(boolean allowInsecureProtocol);

        void setUseExpectContinue(boolean useExpectContinue);

        @Override
        RemoteBuildCacheCredentials getCredentials();

        @KeepMethods
        interface RemoteBuildCacheCredentials extends EnterpriseConfigurationView.BuildCacheView.RemoteBuildCacheView.RemoteBuildCacheServerView.CredentialsView {

          /**
           * Both credentials accept null, so a username can be set without a password or either
           * can be cleared.
           */
          void setUsername(@Nullable String username);

          void setPassword(@Nullable String password);

        }

      }

    }

  }

  @KeepMethods
  interface BuildScanConfiguration extends EnterpriseConfigurationView.BuildScanView {

    /**
     * Returns the same writable server type as the root getServer, so build scan server settings
     * share one setter set.
     */
    @Override
    ServerConfiguration getServer();

    void setPublishMode(PublishMode publishMode);

    @Override
    BuildScanTermsOfServiceConfiguration getTermsOfService();

    void setBackgroundBuildScanUpload(boolean backgroundBuildScanUpload);

    void setPublishIfAuthenticated(boolean publishIfAuthenticated);

    @Override
    BuildScanObfuscationConfiguration getObfuscation();

    @Override
    BuildScanCaptureConfiguration getCapture();

    @KeepMethods
    interface BuildScanTermsOfServiceConfiguration extends EnterpriseConfigurationView.BuildScanView.TermsOfServiceView {

      void setUrl(@Nullable URI url);

      /**
       * Takes a nullable String rather than a boolean, so "not set" can be told apart from any
       * given answer.
       */
      void setAccept(@Nullable String accept);

    }

    @KeepMethods
    interface BuildScanObfuscationConfiguration extends EnterpriseConfigurationView.BuildScanView.ObfuscationView {

      /**
       * Each of the three setters takes a mapping function, or null. Username and hostname
       * functions map a String to a replacement String; the IP address function maps a whole list
       * of InetAddress to a list of Strings.
       */
      void setUsernameObfuscator(@Nullable Function<? super String, ? extends String> usernameObfuscator);

      void setHostnameObfuscator(@Nullable Function<? super String, ? extends String> hostnameObfuscator);

      void setIpAddressesObfuscator(@Nullable Function<? super List<InetAddress>, ? extends List<String>> ipAddressesObfuscator);

    }

    @KeepMethods
    interface BuildScanCaptureConfiguration extends EnterpriseConfigurationView.BuildScanView.CaptureView {

      /**
       * Each capture flag is a separate boolean, so goal input files, build logging and test
       * logging can be switched on or off independently.
       */
      void setGoalInputFiles(boolean goalInputFiles);

      void setBuildLogging(boolean buildLogging);

      void setTestLogging(boolean testLogging);

    }

  }

  /**
   * Shared mixin: any node extending it gets the same id, URL and allow-untrusted setters.
   */
  @KeepMethods
  interface ServerConnectionConfiguration extends EnterpriseConfigurationView.ServerConnectionView {

    void setId(@Nullable String id);

    void setUrl(@Nullable URI url);

    void setAllowUntrusted(boolean allowUntrusted);

  }

}
