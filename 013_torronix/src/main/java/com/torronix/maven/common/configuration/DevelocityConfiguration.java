/*
 * Gives a read-only view of the resolved extension configuration as a tree of nested interfaces:
 * server, storage directory, build cache (local and remote), build scan settings and project id.
 * Server data shared between several places sits in ServerSettings, which both the main server
 * view and the remote cache server view extend. Most getters return plain values. The terms-of-use
 * getters instead return ResolvedValue wrappers. Getters marked @Nullable may return null and
 * callers must handle that.
 */
package com.torronix.maven.common.configuration;

import com.torronix.develocity.agent.maven.api.scan.BuildScanPublishing;
import com.torronix.maven.common.configuration.model.BuildScanUserData;
import com.torronix.maven.common.configuration.model.InvocationTimePublishRequest;
import com.torronix.maven.common.configuration.model.PublishMode;
import com.torronix.nullability.Nullable;
import com.torronix.obfuscation.KeepMethodNames;
import com.torronix.scan.agent.common.project.ProjectId;

import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

@KeepMethodNames
public interface DevelocityConfiguration {

    /**
     * Reports whether loading has finished; the other getters are meaningful only after it returns
     * true.
     */
    boolean isInitialized();

    boolean isEnabled();

    ServerConfiguration getServer();

    StorageDirectoryConfiguration getStorageDirectory();

    BuildCacheConfiguration getBuildCache();

    BuildScanConfiguration getBuildScan();

    ProjectId getProjectId();

    /**
     * Server view with an optional access key and the edge discovery flag, on top of the common
     * id, URL and untrusted-certificate settings.
     */
    @KeepMethodNames
    interface ServerConfiguration extends ServerSettings {

        @Nullable
        String getAccessKey();

        boolean isEdgeDiscovery();

    }

    /**
     * Common server fields: id and URL are nullable because neither has to be configured, while
     * allowUntrusted is a plain boolean.
     */
    @KeepMethodNames
    interface ServerSettings {

        @Nullable
        String getId();

        @Nullable
        URI getUrl();

        boolean isAllowUntrusted();

    }

    @KeepMethodNames
    interface StorageDirectoryConfiguration {

        Path getPath();

        Path getDeprecatedPath();

    }

    @KeepMethodNames
    interface BuildCacheConfiguration {

        boolean isRequireClean();

        LocalBuildCacheConfiguration getLocal();

        RemoteBuildCacheConfiguration2 getRemote();

        /**
         * Remote cache settings; its server view adds insecure-protocol, expect-continue and
         * credential settings to ServerSettings.
         */
        @KeepMethodNames
        interface RemoteBuildCacheConfiguration2 {

            boolean isEnabled();

            boolean isStoreEnabled();

            RemoteServerConfiguration getServer();

            @KeepMethodNames
            interface RemoteServerConfiguration extends ServerSettings {

                boolean isAllowInsecureProtocol();

                boolean isUseExpectContinue();

                CredentialsConfiguration getCredentials();

                /**
                 * Both username and password may be null, so callers must handle a missing value
                 * for each one on its own.
                 */
                @KeepMethodNames
                interface CredentialsConfiguration {

                    @Nullable
                    String getUsername();

                    @Nullable
                    String getPassword();

                }

            }

        }

        @KeepMethodNames
        interface LocalBuildCacheConfiguration {

            boolean isEnabled();

            boolean isStoreEnabled();

            Path getDirectory();

            CleanupPolicyConfiguration getCleanupPolicy();

            /**
             * Cleanup timing is given as Durations: how often cleanup runs and how long entries
             * are kept.
             */
            @KeepMethodNames
            interface CleanupPolicyConfiguration {

                boolean isEnabled();

                Duration getCleanupInterval();

                Duration getRetentionPeriod();

            }

        }

    }

    @KeepMethodNames
    interface BuildScanConfiguration {

        ServerConfiguration getServer();

        @Nullable
        PublishMode getPublishMode();

        @Nullable
        InvocationTimePublishRequest getInvocationTimePublishRequest();

        TermsOfUseConfiguration getTermsOfUse();

        boolean isBackgroundBuildScanUpload();

        boolean isPublishIfAuthenticated();

        boolean isWarnIfMissingAuthenticationRequired();

        ObfuscationConfiguration getObfuscation();

        CaptureConfiguration getCapture();

        OnlyIfConfiguration getPublishing();

        BuildScanUserData getUserData();

        /**
         * Each getter returns a function applied to captured values (usernames, hostnames, IP
         * address lists, external process names), or null when none is configured for that kind of
         * value.
         */
        @KeepMethodNames
        interface ObfuscationConfiguration {

            @Nullable
            Function<? super String, ? extends String> getUsernameObfuscator();

            @Nullable
            Function<? super String, ? extends String> getHostnameObfuscator();

            @Nullable
            Function<? super List<InetAddress>, ? extends List<String>> getIpAddressesObfuscator();

            @Nullable
            Function<? super String, ? extends String> getExternalProcessNameObfuscator();

        }

        @KeepMethodNames
        interface CaptureConfiguration {

            boolean isFileFingerprints();

            boolean isBuildLogging();

            boolean isTestLogging();

            boolean isResourceUsage();

        }

        /**
         * Returns ResolvedValue wrappers rather than bare values, unlike the other getters here.
         */
        @KeepMethodNames
        interface TermsOfUseConfiguration {

            ResolvedValue<URI> getUrl();

            ResolvedValue<String> getAccept();

        }

        /**
         * Publishing conditions as predicates over the publishing context; callers test each entry
         * in the list.
         */
        @KeepMethodNames
        interface OnlyIfConfiguration {

            List<Predicate<BuildScanPublishing.PublishingContext>> getOnlyIf();

        }

    }

}
