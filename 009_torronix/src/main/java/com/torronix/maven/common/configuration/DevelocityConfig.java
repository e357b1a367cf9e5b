/*
 * Defines the writable view of the base configuration. Each nested interface extends its
 * counterpart in BaseDevelocityConfig and adds setters. The getters are overridden with narrower
 * return types, so a path from the root such as getBuildCache().getLocal().getCleanupPolicy()
 * reaches a section that can also be set. ServerConnectionConfig declares the id, URL and
 * untrusted-connection setters once. Both ServerConfig and the remote cache server config extend
 * it, so code written against it can configure either connection. Build scans reuse ServerConfig
 * for their own server section.
 */
package com.torronix.maven.common.configuration;

import com.torronix.annotation.Nullable;
import com.torronix.develocity.agent.maven.api.scan.BuildScanPublishing;
import com.torronix.maven.common.configuration.model.PublishMode;
import com.torronix.obfuscation.KeepMethodNames;
import com.torronix.scan.agent.core.config.ProjectId;

import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

@KeepMethodNames
public interface DevelocityConfig extends BaseDevelocityConfig {

    void setEnabled(boolean enabled);

    /**
     * Overridden with the writable ServerConfig type so callers holding this interface can set
     * server values without casting; the other section getters below follow the same pattern.
     */
    @Override
    ServerConfig getServer();

    @Override
    StorageDirectoryConfig getStorageDirectory();

    @Override
    BuildCacheConfig getBuildCache();

    @Override
    BuildScanConfig getBuildScan();

    void setProjectId(ProjectId projectId);

    @KeepMethodNames
    interface StorageDirectoryConfig extends BaseDevelocityConfig.StorageDirectoryConfig {

        void setPath(Path path);
    }

    /**
     * Adds the access key and edge discovery setters on top of the shared connection setters
     * inherited from ServerConnectionConfig.
     */
    @KeepMethodNames
    interface ServerConfig extends BaseDevelocityConfig.ServerConfig, ServerConnectionConfig {

        void setAccessKey(@Nullable String accessKey);

        void setEdgeDiscovery(boolean edgeDiscovery);

    }

    /**
     * Shared by ServerConfig and RemoteCacheServerConfig, so any setter added or changed here
     * applies to both kinds of server.
     */
    @KeepMethodNames
    interface ServerConnectionConfig extends BaseDevelocityConfig.ServerConnectionConfig {

        /**
         * Both id and url accept null, so a caller can pass an unset value here.
         */
        void setId(@Nullable String id);

        void setUrl(@Nullable URI url);

        void setAllowUntrusted(boolean allowUntrusted);
    }

    @KeepMethodNames
    interface BuildCacheConfig extends BaseDevelocityConfig.BuildCacheConfig {

        void setRequireClean(boolean requireClean);

        @Override
        LocalBuildCacheConfig getLocal();

        @Override
        RemoteBuildCacheConfig getRemote();

        @KeepMethodNames
        interface LocalBuildCacheConfig extends BaseDevelocityConfig.BuildCacheConfig.LocalBuildCacheConfig {

            void setEnabled(boolean enabled);

            void setStoreEnabled(boolean storeEnabled);

            void setDirectory(Path directory);

            @Override
            CleanupPolicyConfig getCleanupPolicy();

            /**
             * Interval and retention are given as java.time.Duration values, alongside a separate
             * on/off switch for the policy.
             */
            @KeepMethodNames
            interface CleanupPolicyConfig extends BaseDevelocityConfig.BuildCacheConfig.LocalBuildCacheConfig.CleanupPolicyConfig {

                void setEnabled(boolean enabled);

                void setCleanupInterval(Duration cleanupInterval);

                void setRetentionPeriod(Duration retentionPeriod);
            }
        }

        @KeepMethodNames
        interface RemoteBuildCacheConfig extends BaseDevelocityConfig.BuildCacheConfig.RemoteBuildCacheConfig {

            void setEnabled(boolean enabled);

            void setStoreEnabled(boolean enabled);

            @Override
            RemoteCacheServerConfig getServer();

            /**
             * Inherits setId, setUrl and setAllowUntrusted through ServerConnectionConfig, then
             * adds protocol flags and a credentials section.
             */
            @KeepMethodNames
            interface RemoteCacheServerConfig extends BaseDevelocityConfig.BuildCacheConfig.RemoteBuildCacheConfig.RemoteCacheServerConfig, ServerConnectionConfig {

                void setAllowInsecureProtocol(boolean allowInsecureProtocol);

                void setUseExpectContinue(boolean useExpectContinue);

                @Override
                CacheCredentialsConfig getCredentials();

                /**
                 * Username and password are set independently, and either may be null.
                 */
                @KeepMethodNames
                interface CacheCredentialsConfig extends BaseDevelocityConfig.BuildCacheConfig.RemoteBuildCacheConfig.RemoteCacheServerConfig.CacheCredentialsConfig {

                    void setUsername(@Nullable String username);

                    void setPassword(@Nullable String password);
                }
            }
        }
    }

    @KeepMethodNames
    interface BuildScanConfig extends BaseDevelocityConfig.BuildScanConfig {

        /**
         * Returns the same ServerConfig type as the top-level getServer, so the access key and
         * edge discovery setters are available for the scan server too.
         */
        @Override
        ServerConfig getServer();

        void setPublishMode(@Nullable PublishMode publishMode);

        @Override
        TermsOfUseConfig getTermsOfUse();

        void setBackgroundBuildScanUpload(boolean backgroundBuildScanUpload);

        void setPublishIfAuthenticated(boolean publishIfAuthenticated);

        void setWarnIfMissingAuthenticationRequired(boolean warnIfMissingAuthenticationRequired);

        @Override
        ObfuscationConfig getObfuscation();

        @Override
        CaptureConfig getCapture();

        @Override
        PublishingConfig getPublishing();

        @KeepMethodNames
        interface TermsOfUseConfig extends BaseDevelocityConfig.BuildScanConfig.TermsOfUseConfig {

            void setUrl(@Nullable URI url);

            /**
             * The acceptance is passed as a nullable String rather than a boolean.
             */
            void setAccept(@Nullable String accept);
        }

        @KeepMethodNames
        interface ObfuscationConfig extends BaseDevelocityConfig.BuildScanConfig.ObfuscationConfig {

            /**
             * Each setter takes a nullable function producing strings; the wildcard bounds let a
             * Function<Object, String>, or one returning a String subtype, be passed.
             */
            void setUsernameObfuscator(@Nullable Function<? super String, ? extends String> usernameObfuscator);

            void setHostnameObfuscator(@Nullable Function<? super String, ? extends String> hostnameObfuscator);

            /**
             * Unlike the others, this function maps the whole list of addresses to a list of
             * strings in one call.
             */
            void setIpAddressesObfuscator(@Nullable Function<? super List<InetAddress>, ? extends List<String>> ipAddressesObfuscator);

            void setExternalProcessNameObfuscator(@Nullable Function<? super String, ? extends String> externalProcessNameObfuscator);
        }

        @KeepMethodNames
        interface CaptureConfig extends BaseDevelocityConfig.BuildScanConfig.CaptureConfig {

            /**
             * Capture switches are plain booleans, so each one is either on or off and has no
             * unset state.
             */
            void setFileFingerprints(boolean fileFingerprints);

            void setBuildLogging(boolean buildLogging);

            void setTestLogging(boolean testLogging);

            void setResourceUsage(boolean resourceUsage);
        }

        @KeepMethodNames
        interface PublishingConfig extends BaseDevelocityConfig.BuildScanConfig.PublishingConfig {

            /**
             * The list holds predicates over BuildScanPublishing.PublishingContext; the list
             * itself may be null.
             */
            void setOnlyIf(@Nullable List<Predicate<BuildScanPublishing.PublishingContext>> onlyIf);
        }

    }

}
