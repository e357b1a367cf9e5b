#!/usr/bin/env python3
"""Finds which source files left in the numbered parts compile, and keeps the README's list of them in step.

  python3 .ci/left-out.py            compile to a fixed point and print the counts (nothing written)
  python3 .ci/left-out.py --why F..  also print the compiler's errors for the files F (paths from the repo root)
  python3 .ci/left-out.py --write    also rewrite the README's left-out section

The build's own sources (extension/src/main/java, and test-listeners/src/main/java, which counts as built without being
compiled here) take part too. One copy of each class name is a candidate (the build's first, then part 015's, then PREFER,
then the largest); javac runs over the candidates, every file with an error is dropped, and it runs again until the rest compiles. Files never tried (kept out
on purpose, or copies of a class that does not compile) are then compiled apart against the built classes, for the README
to say what each needs; git history tells the first commit's files from those written since. Needs the deps and
test-listeners modules installed (mvn -B install -pl deps,test-listeners -am). WORK (environment) names a private work
directory.
"""
import collections, difflib, glob, json, os, re, shutil, subprocess, sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
WORK = os.environ.get('WORK', os.path.join(ROOT, 'extension', 'target', 'left-out'))
PREFER = {
    'com.torronix.scan.json.JsonMapReader': '012', 'com.torronix.scan.json.ReflectiveJsonWriter': '012',
    'com.torronix.maven.internal.DevelocityLifecycleManager': '013',
    'com.torronix.maven.common.configuration.TemplateEvaluationContext': '034',
    'com.torronix.maven.common.configuration.PropertyConfigurator': '008',
}
# Files kept out on purpose, with the reason the README gives.
BUILT = ('extension/src/main/java', 'test-listeners/src/main/java')
COPY = 'copy of `extension/src/main/java/com/torronix/'
START = "part of another version's wiring"
FORCED = {
    '027_client/src/main/java/com/torronix/maven/scan/extension/test/client/EventSocketClient.java':
        'the same client as `test-listeners/src/main/java/com/torronix/maven/scan/extension/test/client/TestEventClient.java`, which the test-listeners module builds',
    '001_com/src/main/java/com/torronix/maven/common/mojo/MojoContext.java':
        COPY + 'maven/common/mojo/ExecutionContext.java`',
    '001_com/src/main/java/com/torronix/maven/common/result/Result.java':
        COPY + 'maven/common/entitlement/Result.java`',
    '002_com/src/main/java/com/torronix/enterprise/version/buildagent/BuildToolType.java':
        COPY + 'scan/version/BuildToolType.java`',
    '002_com/src/main/java/com/torronix/maven/scan/extension/internal/ExtensionLifecycle.java':
        COPY + 'maven/scan/extension/lifecycle/ScanEventSpy.java`',
    '002_com/src/main/java/com/torronix/maven/snapshot/FileTimeResolutions.java':
        COPY + 'maven/filehash/FileTimeResolutions.java`',
    '006_torronix/src/main/java/com/torronix/maven/scan/extension/internal/BuildScanHandler.java':
        COPY + 'maven/scan/extension/lifecycle/ScanEventSpy.java`',
    '006_torronix/src/main/java/com/torronix/maven/scan/extension/internal/NoOpBuildScanHandler.java':
        COPY + 'maven/scan/extension/lifecycle/NoOpScanEventSpy.java`',
    '007_torronix/src/main/java/com/torronix/maven/common/token/ErrorResponse.java':
        COPY + 'maven/common/entitlement/ErrorResponseParser.java`',
    '007_torronix/src/main/java/com/torronix/maven/scan/extension/lifecycle/BuildScanListener.java':
        COPY + 'maven/scan/extension/lifecycle/ScanEventSpy.java`',
    '007_torronix/src/main/java/com/torronix/maven/scan/extension/lifecycle/NoOpBuildScanListener.java':
        COPY + 'maven/scan/extension/lifecycle/NoOpScanEventSpy.java`',
    '007_torronix/src/main/java/com/torronix/maven/snapshot/cache/FileTimeResolutionDetector.java':
        COPY + 'maven/filehash/FileTimeResolutions.java`',
    '012_torronix/src/main/java/com/torronix/scan/plugin/internal/logging/Logger2.java':
        'another version of `extension/src/main/java/com/torronix/scan/plugin/internal/logging/BuildScanLogger.java`',
    '007_torronix/src/main/java/com/torronix/scan/plugin/internal/logging/BuildScanLogger.java':
        COPY + 'scan/plugin/internal/logging/BuildScanLogger.java`',
    '007_torronix/src/main/java/com/torronix/scan/plugin/internal/logging/NoOpBuildScanLogger.java':
        COPY + 'scan/plugin/internal/logging/NullLogger.java`',
    '008_torronix/src/main/java/com/torronix/enterprise/version/buildagent/BuildAgent.java':
        COPY + 'scan/version/BuildToolType.java`',
    '008_torronix/src/main/java/com/torronix/maven/common/filelock/LockFileHandle.java':
        COPY + 'maven/common/filelock/RefCountedFileLock.java`',
    '011_torronix/src/main/java/com/torronix/maven/common/scope/BuildScope.java':
        COPY + 'maven/common/inject/SessionScope.java`',
    '011_torronix/src/main/java/com/torronix/maven/common/scope/SessionScoped.java':
        COPY + 'maven/common/inject/SessionScoped.java`',
    '012_torronix/src/main/java/com/torronix/scan/plugin/internal/logging/DiagnosticSink.java':
        COPY + 'scan/plugin/internal/FeedbackReporter.java`',
    '012_torronix/src/main/java/com/torronix/scan/plugin/internal/publish/BuildScanReference.java':
        COPY + 'scan/plugin/internal/BuildScanInfo.java`',
    '013_torronix/src/main/java/com/torronix/maven/common/scopes/BuildScope.java':
        COPY + 'maven/common/inject/SessionScope.java`',
    '034_com/src/main/java/com/torronix/maven/configuration/model/BuildCacheConfiguration.java':
        COPY + 'maven/common/configuration/model/BuildCacheConfiguration.java`',
    '034_com/src/main/java/com/torronix/maven/configuration/model/BuildScanConfiguration.java':
        COPY + 'maven/common/configuration/model/BuildScanConfiguration.java`',
    '034_com/src/main/java/com/torronix/maven/configuration/model/CustomLink.java':
        COPY + 'maven/common/configuration/model/CustomLink.java`',
    '034_com/src/main/java/com/torronix/maven/configuration/model/CustomValue.java':
        COPY + 'maven/common/configuration/model/CustomValue.java`',
    '034_com/src/main/java/com/torronix/maven/configuration/model/Execution.java':
        COPY + 'maven/common/configuration/model/Execution.java`',
    '034_com/src/main/java/com/torronix/maven/configuration/model/LocalBuildCacheConfiguration.java':
        COPY + 'maven/common/configuration/model/LocalBuildCacheConfiguration.java`',
    '034_com/src/main/java/com/torronix/maven/configuration/model/Outputs.java':
        COPY + 'maven/common/configuration/model/Outputs.java`',
    '034_com/src/main/java/com/torronix/maven/configuration/model/Plugin.java':
        COPY + 'maven/common/configuration/model/Plugin.java`',
    '034_com/src/main/java/com/torronix/maven/configuration/model/RemoteBuildCacheConfiguration.java':
        COPY + 'maven/common/configuration/model/RemoteBuildCacheConfiguration.java`',
    '034_com/src/main/java/com/torronix/maven/configuration/model/RuntimeClassPathNormalization.java':
        COPY + 'maven/common/configuration/model/RuntimeClassPathNormalization.java`',
    '034_com/src/main/java/com/torronix/maven/configuration/model/ServerConfiguration.java':
        COPY + 'maven/common/configuration/model/ServerConfiguration.java`',
    '034_com/src/main/java/com/torronix/maven/configuration/model/TermsOfService.java':
        COPY + 'maven/common/configuration/model/TermsOfService.java`',
    '017_torronix/src/main/java/com/torronix/maven/common/configuration/ConfigurationSecurityMarker.java':
        COPY + 'maven/common/configuration/ConfigurationMarker.java`',
    '017_torronix/src/main/java/com/torronix/maven/common/configuration/ConverterAwareConfigurator.java':
        COPY + 'maven/common/configuration/ConverterRegisteringConfigurator.java`',
    '017_torronix/src/main/java/com/torronix/maven/common/logging/LoggerProvider.java':
        COPY + 'maven/common/logging/MavenLoggers.java`',
    '002_com/src/main/java/com/torronix/maven/common/logging/MavenLoggerProvider.java':
        COPY + 'maven/common/logging/MavenLoggers.java`',
    '007_torronix/src/main/java/com/torronix/maven/common/logging/MavenLoggerProvider.java':
        COPY + 'maven/common/logging/MavenLoggers.java`',
    '007_torronix/src/main/java/com/torronix/maven/common/scope/MavenProjectScope.java':
        COPY + 'maven/common/inject/ProjectScope.java`',
    '011_torronix/src/main/java/com/torronix/maven/common/scope/MavenProjectScope.java':
        COPY + 'maven/common/inject/ProjectScope.java`',
    '001_com/src/main/java/com/torronix/maven/cache/stats/CacheModule.java': START,
    '001_com/src/main/java/com/torronix/maven/common/configuration/ConfigurationModule.java': START,
    '002_com/src/main/java/com/torronix/maven/buildcache/config/BuildCacheProjectListener.java': START,
    '002_com/src/main/java/com/torronix/maven/enterprise/EnterpriseLifecycleParticipant.java': START,
    '002_com/src/main/java/com/torronix/maven/scan/extension/ScanModule.java': START,
    '004_torronix/src/main/java/com/torronix/maven/scan/extension/BuildScanExtensionModule.java': START,
    '005_torronix/src/main/java/com/torronix/maven/scan/extension/internal/capture/project/DevelocityProjectExecutionListener.java': START,
    '007_torronix/src/main/java/com/torronix/maven/cache/session/BuildCacheModule.java': START,
    '007_torronix/src/main/java/com/torronix/maven/cache/session/BuildCacheSessionParticipant.java': START,
    '007_torronix/src/main/java/com/torronix/maven/common/PrompterModule.java': START,
    '007_torronix/src/main/java/com/torronix/maven/scan/extension/ScanModule.java': START,
    '008_torronix/src/main/java/com/torronix/maven/entrypoint/GradleEnterpriseEventSpy.java': START,
    '008_torronix/src/main/java/com/torronix/maven/extension/MavenExtensionModule.java': START,
    '008_torronix/src/main/java/com/torronix/maven/scan/extension/internal/GradleEnterpriseAccessKeyProvider.java': START,
    '011_torronix/src/main/java/com/torronix/maven/bootstrap/DevelocityMavenExtension.java': START,
    '011_torronix/src/main/java/com/torronix/maven/common/scope/ScopeModule.java': START,
    '011_torronix/src/main/java/com/torronix/maven/internal/DevelocityLifecycleManager.java': START,
    '013_torronix/src/main/java/com/torronix/maven/internal/DevelocityLifecycleManager.java': START,
    '013_torronix/src/main/java/com/torronix/maven/scan/extension/internal/plugin/MavenPluginExecutor.java': START,
    '017_torronix/src/main/java/com/torronix/maven/cache2/BuildCacheModule.java': START,
    '017_torronix/src/main/java/com/torronix/maven/cache2/BuildCacheLifecycle.java': START,
    '017_torronix/src/main/java/com/torronix/maven/extension/GradleEnterpriseExtension.java': START,
    '001_com/src/main/java/com/torronix/maven/cache/key/GoalCacheConfig.java':
        COPY + 'maven/caching/disabled/MojoExecutionSpec.java`',
    '001_com/src/main/java/com/torronix/maven/cache/key/GoalCacheKey.java':
        COPY + 'maven/caching/disabled/CacheKey.java`',
    '001_com/src/main/java/com/torronix/maven/common/configuration/ExtensionComponentConfigurator.java':
        COPY + 'maven/common/configuration/ConverterRegisteringConfigurator.java`',
    '002_com/src/main/java/com/torronix/maven/buildcache/config/CacheConfigResolver.java':
        COPY + 'maven/cache/config/CacheConfigurationFactory.java`',
    '002_com/src/main/java/com/torronix/maven/buildcache/config/CacheabilityChecker.java':
        COPY + 'maven/cache/config/CacheabilityResolver.java`',
    '002_com/src/main/java/com/torronix/maven/buildcache/state/GoalCacheConfig.java':
        COPY + 'maven/caching/disabled/MojoExecutionSpec.java`',
    '002_com/src/main/java/com/torronix/maven/scan/extension/internal/UnsupportedVersionEventSpy.java':
        COPY + 'maven/scan/extension/lifecycle/UnsupportedVersionEventSpy.java`',
    '002_com/src/main/java/com/torronix/maven/scan/extension/internal/api/ScanPropertyHandler.java':
        COPY + 'maven/scan/extension/scanapi/ScanPropertyHandler.java`',
    '002_com/src/main/java/com/torronix/maven/scan/extension/internal/api/TermsOfServiceCheck.java':
        COPY + 'maven/scan/extension/scanapi/TermsOfServiceGate.java`',
    '002_com/src/main/java/com/torronix/maven/scan/extension/internal/capture/buildcache/OperationStore.java':
        COPY + 'maven/scan/extension/buildcache/listener/OperationStore.java`',
    '002_com/src/main/java/com/torronix/scan/plugin/internal/publish/ScanPublisher.java':
        COPY + 'scan/plugin/internal/publish/BuildScanPublisher.java`',
    '002_com/src/main/java/com/torronix/scan/plugin/internal/publish/ScanPublisherImpl.java':
        COPY + 'scan/plugin/internal/publish/DefaultBuildScanPublisher.java`',
    '003_torronix/src/main/java/com/torronix/maven/common/configuration/GradleEnterpriseConfigReader.java':
        COPY + 'maven/common/configuration/GradleEnterpriseConfigurationLoader.java`',
    '003_torronix/src/main/java/com/torronix/maven/scan/extension/internal/capture/exception/ExceptionCapture.java':
        COPY + 'maven/scan/extension/exception/ExceptionDataBuilder.java`',
    '004_torronix/src/main/java/com/torronix/maven/scan/extension/internal/MavenBuildScanExtension.java':
        COPY + 'maven/scan/extension/lifecycle/ActiveExtensionDelegate.java`',
    '004_torronix/src/main/java/com/torronix/maven/scan/extension/internal/capture/buildcache/BuildCacheCaptor.java':
        COPY + 'maven/scan/extension/buildcache/listener/CacheEventRegistrar.java`',
    '005_torronix/src/main/java/com/torronix/maven/scan/extension/internal/capture/project/ProjectExecutionEvents.java':
        COPY + 'maven/scan/extension/projects/ProjectLifecycleRecorder.java`',
    '006_torronix/src/main/java/com/torronix/maven/scan/extension/internal/UnsupportedVersionHandler.java':
        COPY + 'maven/scan/extension/lifecycle/UnsupportedVersionEventSpy.java`',
    '006_torronix/src/main/java/com/torronix/maven/scan/extension/logging/PlexusBuildScanLogger.java':
        COPY + 'maven/scan/extension/logging/LoggerAdapter.java`',
    '006_torronix/src/main/java/com/torronix/maven/scan/extension/testlistener/ExtensionTestListeners.java':
        COPY + 'maven/scan/extension/testevents/TestCapturer.java`',
    '006_torronix/src/main/java/com/torronix/maven/scan/extension/testlistener/TestEventDispatcher.java':
        COPY + 'maven/scan/extension/testevents/TestEventConsumer.java`',
    '006_torronix/src/main/java/com/torronix/maven/scan/extension/version/ServerVersions.java':
        COPY + 'maven/scan/extension/versions/VersionConstants.java`',
    '006_torronix/src/main/java/com/torronix/scan/plugin/internal/config/MutableBuildScanServer.java':
        COPY + 'scan/plugin/internal/service/MutableServer.java`',
    '006_torronix/src/main/java/com/torronix/scan/plugin/internal/config/ServerConnection.java':
        COPY + 'scan/plugin/internal/service/ServerConfig.java`',
    '006_torronix/src/main/java/com/torronix/scan/plugin/internal/config/TermsOfServiceAgreement.java':
        COPY + 'scan/plugin/internal/service/TermsOfService.java`',
    '007_torronix/src/main/java/com/torronix/maven/cache/config/CacheabilityChecker.java':
        COPY + 'maven/cache/config/CacheabilityResolver.java`',
    '007_torronix/src/main/java/com/torronix/maven/cache/config/ConfigurationFactory.java':
        COPY + 'maven/cache/config/CacheConfigurationFactory.java`',
    '007_torronix/src/main/java/com/torronix/maven/cache/support/PropertyAccessor.java':
        COPY + 'maven/mojo/config/property/PropertyAccessor.java`',
    '007_torronix/src/main/java/com/torronix/maven/cache/support/jvm/JavaVersionReporter.java':
        COPY + 'maven/plugin/version/recorder/JavaVersionRecorder.java`',
    '007_torronix/src/main/java/com/torronix/maven/cache/support/jvm/JvmArgsProcessor.java':
        COPY + 'maven/plugin/version/recorder/JvmArgsCollector.java`',
    '007_torronix/src/main/java/com/torronix/maven/cache/support/jvm/SystemPropertiesProcessor.java':
        COPY + 'maven/plugin/version/recorder/SystemPropertiesCollector.java`',
    '007_torronix/src/main/java/com/torronix/maven/common/bootstrap/DefaultContextProvider.java':
        COPY + 'maven/common/h/config/DefaultSettings.java`',
    '007_torronix/src/main/java/com/torronix/maven/common/lock/ReadWriteFileLock.java':
        COPY + 'maven/common/filelock/ReadWriteFileLock.java`',
    '007_torronix/src/main/java/com/torronix/maven/common/token/CachingTokenFetcher.java':
        COPY + 'maven/common/entitlement/CachingEntitlementService.java`',
    '007_torronix/src/main/java/com/torronix/maven/common/token/HttpTokenFetcher.java':
        COPY + 'maven/common/entitlement/HttpEntitlementService.java`',
    '007_torronix/src/main/java/com/torronix/maven/common/token/TokenCache.java':
        COPY + 'maven/common/entitlement/TokenCache.java`',
    '007_torronix/src/main/java/com/torronix/maven/scan/extension/console/LineCaptureOutputStream.java':
        COPY + 'output/LineBufferingOutputStream.java`',
    '007_torronix/src/main/java/com/torronix/maven/scan/extension/console/ThreadLocalPrintStream.java':
        COPY + 'output/ThreadLocalPrintStream.java`',
    '007_torronix/src/main/java/com/torronix/maven/scan/extension/goalinputs/FilePropertyKey.java':
        COPY + 'maven/scan/extension/goalinputs/fingerprint/FileProperty.java`',
    '007_torronix/src/main/java/com/torronix/maven/scan/extension/goalinputs/FilePropertyRoot.java':
        COPY + 'maven/scan/extension/goalinputs/fingerprint/FilePropertyRoot.java`',
    '007_torronix/src/main/java/com/torronix/maven/scan/extension/goalinputs/FilePropertyVisitor.java':
        COPY + 'maven/scan/extension/goalinputs/fingerprint/InputFilePropertyVisitor.java`',
    '007_torronix/src/main/java/com/torronix/maven/scan/extension/goalinputs/GoalInputsFingerprinting.java':
        COPY + 'maven/scan/extension/goalinputs/fingerprint/GoalInputsFingerprinting.java`',
    '007_torronix/src/main/java/com/torronix/maven/scan/extension/goalinputs/ValueListFingerprint.java':
        COPY + 'maven/scan/extension/goalinputs/fingerprint/ValueHashes.java`',
    '007_torronix/src/main/java/com/torronix/maven/scan/extension/lifecycle/UnsupportedVersionListener.java':
        COPY + 'maven/scan/extension/lifecycle/UnsupportedVersionEventSpy.java`',
    '007_torronix/src/main/java/com/torronix/maven/scan/extension/lifecycle2/ProjectLifecycleCapture.java':
        COPY + 'maven/scan/extension/projects/ProjectLifecycleRecorder.java`',
    '007_torronix/src/main/java/com/torronix/maven/scan/extension/plugins/PluginCapture.java':
        COPY + 'maven/scan/extension/plugins/PluginCaptureListener.java`',
    '007_torronix/src/main/java/com/torronix/maven/scan/extension/plugins/ProjectPlugins.java':
        COPY + 'maven/scan/extension/plugins/ProjectPluginRegistry.java`',
    '007_torronix/src/main/java/com/torronix/scan/plugin/internal/publishing/EventStreamPublisher.java':
        COPY + 'scan/plugin/internal/publish/PublishAction.java`',
    '007_torronix/src/main/java/com/torronix/scan/plugin/internal/publishing/HttpScanPublisher.java':
        COPY + 'scan/plugin/internal/publish/HttpScanPublisher.java`',
    '007_torronix/src/main/java/com/torronix/scan/plugin/internal/publishing/PublishFailure.java':
        COPY + 'scan/plugin/internal/publish/PublishFailureReport.java`',
    '007_torronix/src/main/java/com/torronix/scan/plugin/internal/publishing/PublishHandler.java':
        COPY + 'scan/plugin/internal/publish/BuildScanPublisher.java`',
    '007_torronix/src/main/java/com/torronix/scan/plugin/internal/publishing/PublishOutcome.java':
        COPY + 'scan/plugin/internal/publish/PublishResult.java`',
    '007_torronix/src/main/java/com/torronix/scan/plugin/internal/publishing/PublishingHandler.java':
        COPY + 'scan/plugin/internal/publish/DefaultBuildScanPublisher.java`',
    '007_torronix/src/main/java/com/torronix/scan/upload/ScanUploader.java':
        COPY + 'scan/event/transport/ScanPublisher.java`',
    '008_torronix/src/main/java/com/torronix/maven/common/surefire/SurefireProviderType.java':
        COPY + 'maven/scan/extension/testevents/TestFramework.java`',
    '008_torronix/src/main/java/com/torronix/maven/common/token/EntitlementClient.java':
        COPY + 'maven/common/entitlement/HttpEntitlementService.java`',
    '008_torronix/src/main/java/com/torronix/maven/common/token/JwtFileCache.java':
        COPY + 'maven/common/entitlement/TokenCache.java`',
    '008_torronix/src/main/java/com/torronix/maven/common/token/JwtTokenResolver.java':
        COPY + 'maven/common/entitlement/CachingEntitlementService.java`',
    '008_torronix/src/main/java/com/torronix/maven/scan/extension/internal/MavenAccessKeyProvisioner.java':
        COPY + 'maven/scan/extension/lifecycle/AccessKeyProvisioner.java`',
    '008_torronix/src/main/java/com/torronix/maven/common/jvm/JavaVersionDetector.java':
        COPY + 'maven/common/version/JavaVersionDetector.java`',
    '009_torronix/src/main/java/com/torronix/maven/cache/extension/config/CacheConfiguration.java':
        COPY + 'maven/cache/config/CacheConfiguration.java`',
    '009_torronix/src/main/java/com/torronix/maven/cache/extension/config/CacheConfigurationFactory.java':
        COPY + 'maven/cache/config/CacheConfigurationFactory.java`',
    '009_torronix/src/main/java/com/torronix/maven/cache/extension/config/CacheabilityResolver.java':
        COPY + 'maven/cache/config/CacheabilityResolver.java`',
    '009_torronix/src/main/java/com/torronix/maven/common/testframework/TestFramework.java':
        COPY + 'maven/scan/extension/testevents/TestFramework.java`',
    '009_torronix/src/main/java/com/torronix/maven/scan/extension/internal/capture/testevents/TestEventSocketReader.java':
        COPY + 'maven/scan/extension/testevents/TestEventReader.java`',
    '009_torronix/src/main/java/com/torronix/maven/scan/extension/internal/capture/userdata/UserDataCaptureSetup.java':
        COPY + 'maven/scan/extension/internal/capture/userdata/UserDataCapture.java`',
    '011_torronix/src/main/java/com/torronix/maven/cache/extension/metadata/ExpressionFileResolver.java':
        COPY + 'maven/extraction/PathFileResolver.java`',
    '011_torronix/src/main/java/com/torronix/maven/common/scope/MavenSessionScope.java':
        COPY + 'maven/common/inject/SessionScope.java`',
    '011_torronix/src/main/java/com/torronix/maven/common/security/PublicKeyProvider.java':
        COPY + 'maven/common/entitlement/PublicKeyProvider.java`',
    '012_torronix/src/main/java/com/torronix/maven/scan/extension/internal/capture/toolchains/ToolchainsCapture.java':
        COPY + 'maven/scan/extension/internal/capture/toolchains/ToolchainsEventCapture.java`',
    '012_torronix/src/main/java/com/torronix/maven/scan/extension/internal/capture/userdata/FeedbackMessageReporter.java':
        COPY + 'maven/scan/extension/internal/capture/userdata/CaptureLimitReporter.java`',
    '012_torronix/src/main/java/com/torronix/maven/scan/extension/internal/logging/PluginLogger.java':
        COPY + 'maven/scan/extension/logging/LoggerAdapter.java`',
    '012_torronix/src/main/java/com/torronix/scan/event/envelope/Event.java':
        COPY + 'scan/event/wrap/Event.java`',
    '012_torronix/src/main/java/com/torronix/scan/event/io/EventWriter.java':
        COPY + 'scan/event/output/EventSink.java`',
    '012_torronix/src/main/java/com/torronix/scan/event/io/JsonEventWriter.java':
        COPY + 'scan/event/output/JsonEventSink.java`',
    '012_torronix/src/main/java/com/torronix/scan/plugin/internal/logging/NoOpLogger.java':
        COPY + 'scan/plugin/internal/logging/NullLogger.java`',
    '012_torronix/src/main/java/com/torronix/scan/provisioning/ProvisionResult.java':
        COPY + 'scan/keyprovision/AccessKeyResult.java`',
    '012_torronix/src/main/java/com/torronix/scan/provisioning/ProvisionService.java':
        COPY + 'scan/keyprovision/KeyProvisioner.java`',
    '013_torronix/src/main/java/com/torronix/maven/common/scopes/ProjectScope.java':
        COPY + 'maven/common/inject/ProjectScope.java`',
    '013_torronix/src/main/java/com/torronix/maven/common/scopes/SessionScope.java':
        COPY + 'maven/common/inject/SessionScope.java`',
    '013_torronix/src/main/java/com/torronix/maven/scan/extension/internal/capture/cache/BuildCacheConfigMapper.java':
        COPY + 'maven/scan/extension/buildcache/listener/CacheConfigurationMapper.java`',
    '013_torronix/src/main/java/com/torronix/maven/scan/extension/internal/capture/cache/MojoExecutionResults.java':
        COPY + 'maven/scan/extension/buildcache/listener/MojoExecutionResultStore.java`',
    '013_torronix/src/main/java/com/torronix/maven/scan/extension/internal/capture/cache/MojoKeyedStore.java':
        COPY + 'maven/scan/extension/buildcache/listener/OperationStore.java`',
    '013_torronix/src/main/java/com/torronix/maven/scan/extension/internal/capture/stacktrace/StackTraceCapturer.java':
        COPY + 'maven/scan/extension/stacktrace/MvnStackTraceFactory.java`',
    '013_torronix/src/main/java/com/torronix/maven/scan/extension/internal/capture/testevents/TestCaptureListener.java':
        COPY + 'maven/scan/extension/testevents/TestCapturer.java`',
    '013_torronix/src/main/java/com/torronix/maven/scan/extension/internal/capture/testevents/TestEventServer.java':
        COPY + 'maven/scan/extension/testevents/DefaultTestEventServer.java`',
    '013_torronix/src/main/java/com/torronix/maven/scan/extension/internal/capture/userdata/BuildScanUserDataCapturer.java':
        COPY + 'maven/scan/extension/internal/capture/userdata/UserDataCapture.java`',
    '014_torronix/src/main/java/com/torronix/develocity/agent/maven/scan/extension/internal/api/DefaultBuildScanApi.java':
        "another version's implementation of another API (`com.torronix.develocity.agent.maven.api.scan.BuildScanApi`, with deprecation collection)",
    '014_torronix/src/main/java/com/torronix/maven/scan/extension/internal/api/DefaultBuildScanApi.java':
        'another version of the API implementation, which forwards every call to a delegate',
    '016_torronix/src/main/java/com/torronix/scan/agent/network/config/ServerConnection.java':
        "another version's finished server connection (address, proxies, access key, project identifier, mTLS contexts), which the built `ServerConfig` does not model",
    '016_torronix/src/main/java/com/torronix/scan/plugin/internal/server/DefaultServerSettings.java':
        "another version's server settings (finalized once per use into a `ServerConnection`), not the built `MutableServer`",
    '016_torronix/src/main/java/com/torronix/scan/plugin/internal/server/ServerSettings.java':
        "another version's server settings interface (finalization points, signed requests), not the built `ServerConfig`",
    '017_torronix/src/main/java/com/torronix/maven/cache/CacheabilityResolver.java':
        COPY + 'maven/cache/config/CacheabilityResolver.java`',
    '017_torronix/src/main/java/com/torronix/enterprise/agent/accesskey/AccessKeyReader.java':
        COPY + 'scan/plugin/internal/accesskey/AccessKeyLoader.java`',
    '017_torronix/src/main/java/com/torronix/maven/cache/MavenBuildCacheConfigurer.java':
        COPY + 'maven/cache/config/CacheConfigurationFactory.java`',
    '017_torronix/src/main/java/com/torronix/maven/cache2/BuildCache.java':
        COPY + 'maven/cache/build/BuildCacheSession.java`',
    '017_torronix/src/main/java/com/torronix/maven/cache2/DefaultBuildCache.java':
        COPY + 'maven/cache/build/DefaultBuildCacheSession.java`',
    '017_torronix/src/main/java/com/torronix/maven/cache2/EventingCommands.java':
        COPY + 'maven/cache/build/TracingCommandFactory.java`',
    '017_torronix/src/main/java/com/torronix/maven/cache2/EventingLocalStorage.java':
        COPY + 'maven/cache/build/TracingLocalCacheService.java`',
    '017_torronix/src/main/java/com/torronix/maven/cache2/EventingServiceHandle.java':
        COPY + 'maven/cache/build/TracingServiceHandle.java`',
    '017_torronix/src/main/java/com/torronix/maven/cache2/ServiceHandleFactory.java':
        COPY + 'maven/cache/build/TracingServiceHandleFactory.java`',
    '017_torronix/src/main/java/com/torronix/maven/common/configuration/GradleEnterpriseConfigLoader.java':
        COPY + 'maven/common/configuration/GradleEnterpriseConfigurationLoader.java`',
    '017_torronix/src/main/java/com/torronix/maven/common/jvm/JavaVersionDetector.java':
        COPY + 'maven/common/version/JavaVersionDetector.java`',
    '025_testevents/src/main/java/com/torronix/maven/scan/extension/internal/capture/testevents/TestEventConsumer.java':
        COPY + 'maven/scan/extension/testevents/TestEventConsumer.java`',
    '013_torronix/src/main/java/com/torronix/scan/eventmodel/maven/buildcache/MvnBuildCacheLocalConnector_1_0.java':
        COPY + 'scan/eventmodel/buildcache/MvnBuildCacheLocalConnector_1_0.java`',
    '013_torronix/src/main/java/com/torronix/scan/eventmodel/maven/buildcache/MvnBuildCacheRemoteConnector_1_0.java':
        COPY + 'scan/eventmodel/buildcache/MvnBuildCacheRemoteConnector_1_0.java`',
    '005_torronix/src/main/java/com/torronix/maven/scan/extension/internal/capture/project/ProjectSnapshot.java':
        COPY + 'maven/scan/extension/projects/ProjectLifecycleRecorder.java` (its ProjectLifecycleEvent)',
    '001_com/src/main/java/com/torronix/maven/cache/key/Cacheability.java':
        COPY + 'maven/core/cache/cacheability/Cacheability.java`',
    '002_com/src/main/java/com/torronix/maven/buildcache/state/CacheabilityVerdict.java':
        COPY + 'maven/core/cache/cacheability/Cacheability.java`',
    '002_com/src/main/java/com/torronix/maven/common/configuration/MavenEvaluationContext.java':
        COPY + 'maven/common/configuration/TemplateEvaluationContext.java`',
    '003_torronix/src/main/java/com/torronix/maven/common/configuration/MavenExpressionResolver.java':
        COPY + 'maven/common/configuration/TemplateResolver.java`',
    '013_torronix/src/main/java/com/torronix/maven/common/configuration/TemplateExpressionEvaluator.java':
        COPY + 'maven/common/configuration/TemplateResolver.java`',
    '003_torronix/src/main/java/com/torronix/maven/common/configuration/PropertyInjector.java':
        'copy of `extension/src/main/java/com/torronix/maven/common/configuration/PropertyConfigurator.java`',
    '002_com/src/main/java/com/torronix/maven/buildcache/fingerprint/PersistentFingerprintCache.java':
        COPY + 'maven/fingerprint/PersistentFingerprintCache.java`',
    '002_com/src/main/java/com/torronix/maven/buildcache/fingerprint/PreExecutionMojoState.java':
        COPY + 'maven/fingerprint/PreExecutionFingerprint.java`',
    '002_com/src/main/java/com/torronix/maven/snapshot/CachingFileHasher.java':
        COPY + 'maven/filehash/CachingFileHasher.java`',
    '007_torronix/src/main/java/com/torronix/maven/snapshot/cache/FileHashCache.java':
        COPY + 'maven/filehash/CachingFileHasher.java`',
    '002_com/src/main/java/com/torronix/maven/snapshot/FileSystemSnapshotter.java':
        COPY + 'maven/filehash/FileSnapshotCache.java`',
    '007_torronix/src/main/java/com/torronix/maven/snapshot/cache/FileSystemSnapshotCache.java':
        COPY + 'maven/filehash/FileSnapshotCache.java`',
    '014_torronix/src/main/java/com/torronix/maven/cache/extension/snapshot/FileSystemSnapshotCache.java':
        COPY + 'maven/filehash/FileSnapshotCache.java`',
    '013_torronix/src/main/java/com/torronix/maven/cache/extension/fingerprinting/CacheKeyCalculator.java':
        COPY + 'maven/fingerprint/MojoFingerprinter.java`',
    '002_com/src/main/java/com/torronix/maven/buildcache/fingerprint/FingerprintCacheModule.java':
        COPY + 'maven/fingerprint/FingerprintCacheModule.java`; ' + START,
    '022_fingerprint/src/main/java/com/torronix/maven/buildcache/fingerprint/FingerprintCacheModule.java':
        COPY + 'maven/fingerprint/FingerprintCacheModule.java`; ' + START,
    '008_torronix/src/main/java/com/torronix/maven/common/configuration/SpelTemplateEvaluator.java':
        'copy of `extension/src/main/java/com/torronix/maven/common/configuration/SpelExpressionEvaluator.java`',
    '017_torronix/src/main/java/com/torronix/maven/common/configuration/ConfigurationPropertyApplier.java':
        'copy of `extension/src/main/java/com/torronix/maven/common/configuration/PropertyConfigurator.java`',
    '003_torronix/src/main/java/com/torronix/enterprise/testselection/common/model/api/problem/ApiProblem.java':
        "the test-selection model's problem document (four nullable getters), another shape than `extension/src/main/java/com/torronix/apiproblem/ApiProblem.java`",
    '003_torronix/src/main/java/com/torronix/enterprise/testselection/common/model/api/problem/ImmutableApiProblem.java':
        "the generated implementation of that part's own test-selection `ApiProblem`, not of `extension/src/main/java/com/torronix/apiproblem/ApiProblem.java`",
    '003_torronix/src/main/java/com/torronix/enterprise/testselection/common/model/api/problem/package-info.java':
        "the package of that part's own test-selection `ApiProblem`",
    '002_com/src/main/java/com/torronix/maven/buildcache/fingerprint/ExecutionOutputs.java':
        COPY + 'maven/fingerprint/MojoExecutionResult.java`',
    '002_com/src/main/java/com/torronix/maven/buildcache/fingerprint/ImplementationFingerprinter.java':
        COPY + 'maven/fingerprint/ClassLoaderSnapshotter.java`',
    '013_torronix/src/main/java/com/torronix/maven/cache/extension/fingerprinting/ImplementationFingerprinter.java':
        COPY + 'maven/fingerprint/ClassLoaderSnapshotter.java`',
    '002_com/src/main/java/com/torronix/maven/buildcache/fingerprint/MojoCacheKeyCalculator.java':
        COPY + 'maven/fingerprint/MojoFingerprinter.java`',
    '003_torronix/src/main/java/com/torronix/maven/common/configuration/GradleEnterpriseProjectConfigReader.java':
        COPY + 'maven/common/configuration/GradleEnterpriseConfigurationLoader.java` (its loadProjectConfiguration)',
    '007_torronix/src/main/java/com/torronix/maven/scan/extension/goalinputs/ImplementationFingerprint.java':
        COPY + 'maven/scan/extension/goalinputs/fingerprint/Implementation.java`',
    '013_torronix/src/main/java/com/torronix/maven/scan/extension/internal/capture/testevents/TestEventForwarder.java':
        COPY + 'maven/scan/extension/testevents/TestEventConsumer.java`',
    '017_torronix/src/main/java/com/torronix/enterprise/agent/accesskey/AccessKeyErrorReporter.java':
        COPY + 'scan/plugin/internal/publish/DefaultBuildScanPublisher.java` (its reportAuthenticationRequired, reportPermissionDenied and reportKeyRejected)',
    '001_com/src/main/java/com/torronix/maven/cache/key/ImplementationFingerprint.java':
        COPY + 'maven/fingerprint/ImplementationFingerprint.java`',
    '006_torronix/src/main/java/com/torronix/maven/scan/extension/internal/ActiveBuildScanHandler.java':
        COPY + 'maven/scan/extension/lifecycle/ActiveExtensionDelegate.java`',
    '007_torronix/src/main/java/com/torronix/maven/scan/extension/lifecycle/DefaultBuildScanListener.java':
        COPY + 'maven/scan/extension/lifecycle/ActiveExtensionDelegate.java`',
    '017_torronix/src/main/java/com/torronix/maven/scan/extension/internal/BuildScanSession.java':
        COPY + 'maven/scan/extension/lifecycle/ActiveExtensionDelegate.java`',
    '007_torronix/src/main/java/com/torronix/maven/common/token/TokenFetcher.java':
        COPY + 'maven/common/entitlement/ConnectivityService.java`',
    '009_torronix/src/main/java/com/torronix/maven/cache/extension/remote/RemoteBuildCacheServiceFactory.java':
        COPY + 'maven/cache/core/build/remote/RemoteBuildCacheServiceFactory.java`',
    '022_fingerprint/src/main/java/com/torronix/maven/buildcache/fingerprint/FingerprinterRegistry.java':
        COPY + 'maven/fingerprint/FingerprinterRegistry.java`',
    '023_extension/src/main/java/com/torronix/maven/scan/extension/startup/StartupEventPublisher.java':
        COPY + 'maven/scan/extension/build/BuildStartRecorder.java`',
    '011_torronix/src/main/java/com/torronix/maven/bootstrap/CachingMojoExecutionLifecycle.java': START,
    '013_torronix/src/main/java/com/torronix/maven/cache/extension/wiring/CacheExtensionModule.java': START,
}
def classpath():
    f = os.path.join(WORK, 'cp.txt')
    if not os.path.exists(f):
        subprocess.run(['mvn', '-B', '-q', '-f', os.path.join(ROOT, 'extension', 'pom.xml'), 'dependency:build-classpath',
                        '-Dmdep.includeScope=compile', '-Dmdep.outputFile=' + f], check=True)
    return ':'.join(e for e in open(f).read().strip().split(':') if not any(t in e for t in ('/junit/', '/hamcrest/', '/stand-in-server/', '/gradle-enterprise-test-listeners/')))


def sources():
    out = []
    for p in sorted(sum((glob.glob(g + '/**/*.java', recursive=True) for g in BUILT + ('0*/src/main/java',)), [])):
        m = re.search(r'^\s*package\s+([\w.]+)\s*;', open(p, encoding='utf-8').read(), re.M)
        out.append(((m.group(1) + '.' if m else '') + os.path.basename(p)[:-5], p))
    return out


def choose(srcs):
    by = collections.defaultdict(list)
    for name, p in srcs:
        by[name].append(p)
    cands, dup = [], {}
    for name, paths in by.items():
        paths = [p for p in paths if '/internal/dep/' not in p]
        if not paths:
            continue
        keep = next((p for p in paths if p.startswith(BUILT)), None) or next((p for p in paths if p.startswith('015_')), None)
        if keep is None and name in PREFER:
            keep = next(p for p in paths if p.startswith(PREFER[name]))
        keep = keep or max(paths, key=os.path.getsize)
        dup.update({p: keep for p in paths if p != keep})
        if keep not in FORCED and not keep.startswith(BUILT[1]):
            cands.append(keep)
    return cands, dup


def compile_fixed_point(cands, cp, out):
    """Compiles cands into out, dropping every file with an error until the rest compiles; returns (compiled, errors)."""
    errors = {}
    while cands:
        shutil.rmtree(out, ignore_errors=True)
        os.makedirs(out)
        lst = os.path.join(WORK, 'files.txt')
        open(lst, 'w').write('\n'.join(cands) + '\n')
        r = subprocess.run(['javac', '-proc:none', '--release', '8', '-nowarn', '-Xmaxerrs', '100000', '-encoding', 'UTF-8',
                            '-implicit:none', '-cp', cp, '-d', out, '@' + lst], capture_output=True, text=True)
        cur = None
        bad = collections.defaultdict(list)
        for line in r.stderr.splitlines():
            m = re.match(r'^(\S+\.java):\d+: (error|warning)', line)
            if m:
                cur = m.group(1) if m.group(2) == 'error' and m.group(1) in cands else None
            elif re.match(r'^(\d+ (errors?|warnings?)$|Note: |warning: )', line):
                cur = None
            if cur:
                bad[cur].append(line)
        if not bad:
            if r.returncode:
                sys.exit(r.stderr[-3000:])
            return cands, errors
        errors.update(bad)
        cands = [c for c in cands if c not in bad]
    return cands, errors


def side_errors(files, cp, classes):
    """What files outside the build need: each is compiled against the built classes (one copy of a class per run)."""
    by = collections.defaultdict(list)
    for name, p in files:
        by[name].append(p)
    errors, compiled = {}, set()
    for k in range(max((len(v) for v in by.values()), default=0)):
        batch = [v[k] for v in by.values() if len(v) > k]
        ok, errs = compile_fixed_point(batch, cp + ':' + classes, os.path.join(WORK, 'side'))
        errors.update(errs)
        compiled.update(ok)
    return errors, compiled


def needs(lines):
    """The missing packages and names the compiler reports, whole; the compiler's messages where none is missing."""
    names = []
    for l in lines:
        m = re.search(r'error: package (\S+) does not exist', l)
        s = re.match(r'\s+symbol:\s+(\S+) (\S+)', l)
        n = m.group(1) if m else (re.sub(r'\(.*', '', s.group(2)) + ('()' if s.group(1) == 'method' else '')) if s else None
        if n and n not in names:
            names.append(n)
    msgs = []
    for l in lines:
        m = re.search(r': error: (.*)', l)
        if m and m.group(1) not in ('cannot find symbol', ) and not m.group(1).startswith('package ') and m.group(1) not in msgs:
            msgs.append(m.group(1))
    out, n = [], 0
    for x in names:
        if n + len(x) > 200:
            out.append(f'and {len(names) - len(out)} more')
            break
        out.append(x)
        n += len(x) + 2
    text = 'needs ' + ', '.join(out) if out else ''
    if msgs and not out:
        text = 'does not compile: ' + '; '.join(msgs[:2]) + (f' (and {len(msgs) - 2} more errors)' if len(msgs) > 2 else '')
    return text or 'does not compile'


def git(*args):
    return subprocess.run(['git'] + list(args), capture_output=True, text=True, check=True).stdout


def first_commit_files():
    """The source files of the first commit, and the files since moved (with their first-commit path)."""
    root = git('rev-list', '--max-parents=0', 'HEAD').split()[-1]
    first = set(git('ls-tree', '-r', '--name-only', root).split('\n'))
    moved = {}
    for line in git('diff', '-M30%', '--name-status', '--diff-filter=R', root, 'HEAD', '--', '0*', *BUILT).splitlines():
        _, old, new = line.split('\t')
        moved[new] = old
    return first, moved


def new(p, first, moved):
    """Whether p was written for the build (neither in the first commit nor moved from a file of it)."""
    return p not in first and p not in moved


def similar(a, b):
    """Whether a is a copy of b: at least half their code lines (comments and imports aside) match."""
    def code(p):
        t = re.sub(r'/\*.*?\*/|//[^\n]*', '', open(p, encoding='utf-8').read(), flags=re.S)
        return [l.strip() for l in t.splitlines() if l.strip() and not l.strip().startswith('import ')]
    return difflib.SequenceMatcher(None, code(a), code(b)).ratio() >= 0.5


def copy(p, k, built, first, moved):
    """Whether p is told as a copy of the built class k."""
    return k in built and not new(k, first, moved) and similar(p, k)


def sisu_named(p):
    """Whether the file's class carries javax.inject.Named, which the Sisu index lists."""
    t = re.sub(r'/\*.*?\*/|//[^\n]*', '', open(p, encoding='utf-8').read(), flags=re.S)
    m = re.search(r'\b(class|interface|enum)\s+' + os.path.basename(p)[:-5] + r'\b', t)
    head = t[:m.start()] if m else ''
    return bool(re.search(r'@javax\.inject\.Named\b', head) or
                (re.search(r'@Named\b', head) and re.search(r'^import javax\.inject\.(Named|\*);', t, re.M)))


def reason(p, built, dup, errors, side, first, moved):
    """The README's reason for a file left out."""
    if p in built:
        return 'it compiles on its own, but nothing in the build uses it'
    what = needs(errors.get(p, []))
    if p in FORCED:
        r = FORCED[p]
        m = re.match(r'copy of `([^`]+)`(.*)$', r)
        if m and m.group(1) in built and new(m.group(1), first, moved):
            r = f'another version of `{m.group(1)}`, which was written for the build{m.group(2)}'
        elif m:
            return r
        if START in r and sisu_named(p):
            r += '; its class has `@javax.inject.Named`, so Sisu would index it and it would compete with ExtensionModule'
        return r + ('; it compiles on its own, but the build keeps the class named' if p in side else '; ' + what)
    if p in dup:
        k = dup[p]
        if copy(p, k, built, first, moved):
            return f'copy of `{k}`'
        if k in built:
            written = ', which was written for the build' if new(k, first, moved) else ' (the same class name), which the build keeps'
            return f'another version of `{k}`{written}; ' + (
                'it compiles on its own, but the build keeps the class named' if p in side else what)
        return f'same class as `{k}`, which is left out too; ' + ('it compiles on its own' if p in side else what)
    return what


def write(srcs, built, dup, errors, side, first, moved):
    allf = sorted(p for _, p in srcs if not p.startswith(BUILT))
    groups = collections.defaultdict(list)
    excl = allf
    for p in excl:
        if '/internal/dep/' in p:
            groups['lib'].append(f'- `{p}`: the real library serves it (relocated by `deps/`)')
        elif p in FORCED:
            groups['forced'].append(f'- `{p}`: {reason(p, built, dup, errors, side, first, moved)}')
        elif p in dup:
            groups['dup' if copy(p, dup[p], built, first, moved) else 'other'].append(f'- `{p}`: {reason(p, built, dup, errors, side, first, moved)}')
        else:
            groups['other'].append(f'- `{p}`: {reason(p, built, dup, errors, side, first, moved)}')
    out = ['## Left out of the build', '',
           f'The build compiles `extension/src/main/java` and `test-listeners/src/main/java`. The {len(excl)} source files '
           'left in the numbered parts are out of the build, each named here with its reason. `python3 .ci/left-out.py --write` '
           'finds what compiles and rewrites this list. What a file "needs" is what the compiler misses when it compiles '
           'the file against the built classes: the packages, classes and methods it cannot find where the file looks for them.', '']
    if groups['forced']:
        out += ['### Kept out on purpose', ''] + groups['forced'] + ['']
    out += ['### Copies of a class that is in the build', ''] + groups['dup'] + ['']
    out += ['### Copies of library classes', ''] + groups['lib'] + ['']
    out += ['### Other versions and classes that do not compile, with what each needs', ''] + groups['other'] + ['']
    readme = open('README.md').read()
    open('README.md', 'w').write(readme[:readme.index('## Left out of the build')] + '\n'.join(out))
    return {k: len(v) for k, v in groups.items()}


def main():
    os.chdir(ROOT)
    os.makedirs(WORK, exist_ok=True)
    srcs = sources()
    cands, dup = choose(srcs)
    cp = classpath()
    classes = os.path.join(WORK, 'classes')
    built, errors = compile_fixed_point(cands, cp, classes)
    built = set(built) | {p for _, p in srcs if p.startswith(BUILT[1])}
    # Files never tried in the build (kept out on purpose, or copies of a class that does not compile) are compiled
    # apart, against the built classes, for what they need.
    first, moved = first_commit_files()
    name = {p: n for n, p in srcs}
    extra = [(name[p], p) for p in sorted(set(FORCED) | {p for p, k in dup.items() if not copy(p, k, built, first, moved)})
             if '/internal/dep/' not in p]
    side_errs, side = side_errors(extra, cp, classes)
    errors.update(side_errs)
    print(f'{len(srcs)} files: {len(built)} compile, {len(dup)} copies, {len(srcs) - len(built) - len(dup)} others left out; '
          f'of the {len(extra)} kept out without a try, {len(side)} compile apart')
    if '--why' in sys.argv:
        for f in sys.argv[sys.argv.index('--why') + 1:]:
            print(f, 'IN THE BUILD' if f in built else reason(f, built, dup, errors, side, first, moved))
            print('\n'.join(errors.get(f, [])))
    if '--write' in sys.argv:
        print(write(srcs, built, dup, errors, side, first, moved))


if __name__ == '__main__':
    main()
