/*
 * Mutable view of the extension configuration. It extends the read-side parent interface, and for
 * each nested section it overrides the getter with a covariant return type naming a sub-interface
 * that adds setters. Code holding this root can therefore walk down, for example
 * getBuildCache().getRemote().getServer().getCredentials(), and call setters at every level
 * without casting.
 */
package com.torronix.maven.common.configuration;

import com.torronix.develocity.agent.maven.api.scan.BuildScanPublishing;
import com.torronix.maven.common.configuration.model.PublishMode;
import com.torronix.nullability.Nullable;
import com.torronix.obfuscation.KeepMethodNames;
import com.torronix.scan.agent.common.model.ProjectId;

import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

@KeepMethodNames
public interface MavenExtensionConfiguration extends DevelocityConfiguration {

	/**
	 * Only this root setter and the section setters below change values; the getters inherited
	 * from the parent interface read them back.
	 */
	void setEnabled(boolean enabled);

	/**
	 * Narrowing the return type here, and at the other overridden getters, is what exposes the
	 * setter-bearing sub-interfaces to callers of the root.
	 */
	@Override
	BuildCacheServerConfiguration getServer();

	@Override
	StorageDirectoryConfiguration getStorageDirectory();

	@Override
	BuildCacheConfiguration getBuildCache();

	@Override
	BuildScanConfiguration getBuildScan();

	void setProjectId(ProjectId projectId);

	/**
	 * Combines ServerConfig with this file's ServerConfiguration, so the id, url and
	 * allowUntrusted setters are available together with the access key and edge discovery
	 * setters.
	 */
	@KeepMethodNames
	interface BuildCacheServerConfiguration extends ServerConfig, ServerConfiguration {

		void setAccessKey(@Nullable String accessKey);

		void setEdgeDiscovery(boolean edgeDiscovery);
	}

	/**
	 * Declared as a member of this interface, it hides the parent's nested ServerConfiguration, so
	 * the unqualified name in the extends clauses of BuildCacheServerConfiguration and
	 * RemoteBuildCacheServerConfiguration resolves to this setter-bearing version.
	 */
	@KeepMethodNames
	interface ServerConfiguration extends DevelocityConfiguration.ServerConfiguration {

		void setId(@Nullable String id);

		void setUrl(@Nullable URI url);

		void setAllowUntrusted(boolean allowUntrusted);
	}

	@KeepMethodNames
	interface BuildCacheConfiguration extends DevelocityConfiguration.BuildCacheConfiguration {

		void setRequireClean(boolean requireClean);

		@Override
		LocalBuildCacheConfiguration getLocal();

		@Override
		RemoteBuildCacheConfiguration2 getRemote();

		@KeepMethodNames
		interface LocalBuildCacheConfiguration extends LocalBuildCache {

			void setEnabled(boolean enabled);

			void setStoreEnabled(boolean storeEnabled);

			void setDirectory(Path path);

			@Override
			LocalCleanupPolicyConfiguration getCleanupPolicy();

			@KeepMethodNames
			interface LocalCleanupPolicyConfiguration extends CleanupPolicyConfiguration {

				void setEnabled(boolean enabled);

				void setCleanupInterval(Duration cleanupInterval);

				void setRetentionPeriod(Duration retentionPeriod);
			}
		}

		@KeepMethodNames
		interface RemoteBuildCacheConfiguration2 extends RemoteBuildCache2 {

			void setEnabled(boolean enabled);

			void setStoreEnabled(boolean storeEnabled);

			@Override
			RemoteBuildCacheServerConfiguration getServer();

			/**
			 * Mixing RemoteServer with this file's ServerConfiguration gives the remote cache
			 * server the same id, url and allowUntrusted setters as the main server, plus the two
			 * protocol flags.
			 */
			@KeepMethodNames
			interface RemoteBuildCacheServerConfiguration extends RemoteServer, ServerConfiguration {

				void setAllowInsecureProtocol(boolean allowInsecureProtocol);

				void setUseExpectContinue(boolean useExpectContinue);

				@Override
				RemoteBuildCacheCredentialsConfiguration getCredentials();

				@KeepMethodNames
				interface RemoteBuildCacheCredentialsConfiguration extends CredentialsConfiguration {

					void setUsername(@Nullable String username);

					void setPassword(@Nullable String password);
				}
			}
		}

	}

	@KeepMethodNames
	interface StorageDirectoryConfiguration extends DevelocityConfiguration.StorageDirectoryConfiguration {

		void setPath(Path path);
	}

	@KeepMethodNames
	interface BuildScanConfiguration extends DevelocityConfiguration.BuildScanConfiguration {

		/**
		 * Returns the same type as the root getServer, so the build scan server accepts exactly
		 * the same setters as the main server.
		 */
		@Override
		BuildCacheServerConfiguration getServer();

		void setPublishMode(@Nullable PublishMode publishMode);

		@Override
		BuildScanTermsOfUseConfiguration getTermsOfUse();

		void setBackgroundBuildScanUpload(boolean backgroundBuildScanUpload);

		void setPublishIfAuthenticated(boolean publishIfAuthenticated);

		void setWarnIfMissingAuthenticationRequired(boolean warnIfMissingAuthenticationRequired);

		@Override
		BuildScanObfuscationConfiguration getObfuscation();

		@Override
		BuildScanCaptureConfiguration getCapture();

		@Override
		BuildScanPublishingConfiguration getPublishing();

		@KeepMethodNames
		interface BuildScanTermsOfUseConfiguration extends TermsOfUseConfiguration {

			void setUrl(@Nullable URI url);

			void setAccept(@Nullable String accept);
		}

		@KeepMethodNames
		interface BuildScanObfuscationConfiguration extends ObfuscationConfiguration {

			void setUsernameObfuscator(@Nullable Function<? super String, ? extends String> usernameObfuscator);

			void setHostnameObfuscator(@Nullable Function<? super String, ? extends String> hostnameObfuscator);

			void setIpAddressesObfuscator(@Nullable Function<? super List<InetAddress>, ? extends List<String>> ipAddressesObfuscator);

			void setExternalProcessNameObfuscator(@Nullable Function<? super String, ? extends String> externalProcessNameObfuscator);
		}

		@KeepMethodNames
		interface BuildScanCaptureConfiguration extends CaptureConfiguration {

			void setFileFingerprints(boolean fileFingerprints);

			void setBuildLogging(boolean buildLogging);

			void setTestLogging(boolean testLogging);

			void setResourceUsage(boolean resourceUsage);
		}

		@KeepMethodNames
		interface BuildScanPublishingConfiguration extends OnlyIfConfiguration {

			/**
			 * Takes a list of predicates over the publishing context rather than a single
			 * predicate; passing null is allowed by the signature.
			 */
			void setOnlyIf(@Nullable List<Predicate<BuildScanPublishing.PublishingContext>> onlyIf);
		}
	}
}
