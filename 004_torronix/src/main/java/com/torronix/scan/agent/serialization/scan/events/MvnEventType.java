/*
 * Maps each Maven build-scan event data class to an enum constant and back, so serialization code
 * can refer to an event either by constant or by its EventData class. Each constant holds the
 * class it stands for, plus an EventDescriptor slot that stays null until setDescriptor fills it.
 * When the enum class initializes, Java first creates every constant, then runs the static block
 * that passes the enum, EventFamily and the MAVEN agent type to EventDescriptor.register, and then
 * builds the reverse lookup map that fromEventDataClass reads. Several event kinds appear in more
 * than one version, and each version is its own constant with its own class.
 */
package com.torronix.scan.agent.serialization.scan.events;

import com.torronix.enterprise.version.buildagent.BuildAgentType;
import com.torronix.scan.eventmodel.EventData;
import com.torronix.scan.eventmodel.maven.MvnBasicMemoryStats_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildAgent_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheConfiguration_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheConfiguration_1_1;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheConfiguration_1_2;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheConfiguration_1_3;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheConfiguration_2_0;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheLocalLoadFinished_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheLocalLoadStarted_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheLocalStoreFinished_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheLocalStoreStarted_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildCachePackFinished_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildCachePackStarted_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheRemoteFallback_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheRemoteLoadFinished_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheRemoteLoadFinished_1_1;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheRemoteLoadStarted_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheRemoteStoreFinished_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheRemoteStoreFinished_1_1;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheRemoteStoreFinished_1_2;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheRemoteStoreFinished_1_3;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheRemoteStoreStarted_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheUnpackFinished_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheUnpackStarted_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildFinished_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildModes_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildModes_1_1;
import com.torronix.scan.eventmodel.maven.MvnBuildModes_1_2;
import com.torronix.scan.eventmodel.maven.MvnBuildModes_1_3;
import com.torronix.scan.eventmodel.maven.MvnBuildRequestedGoals_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildScanUploadSettings_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildStarted_1_0;
import com.torronix.scan.eventmodel.maven.MvnDependencyResolutionData_1_0;
import com.torronix.scan.eventmodel.maven.MvnDependencyResolutionDownloadFinished_1_0;
import com.torronix.scan.eventmodel.maven.MvnDependencyResolutionDownloadStarted_1_0;
import com.torronix.scan.eventmodel.maven.MvnDependencyResolutionDurationSummary_1_0;
import com.torronix.scan.eventmodel.maven.MvnDependencyResolutionFinished_1_0;
import com.torronix.scan.eventmodel.maven.MvnDependencyResolutionStarted_1_0;
import com.torronix.scan.eventmodel.maven.MvnEncoding_1_0;
import com.torronix.scan.eventmodel.maven.MvnExceptionData_1_0;
import com.torronix.scan.eventmodel.maven.MvnExecutionFinished_1_0;
import com.torronix.scan.eventmodel.maven.MvnExecutionStarted_1_0;
import com.torronix.scan.eventmodel.maven.MvnFileRefRoots_1_0;
import com.torronix.scan.eventmodel.maven.MvnGoalExecutionFinished_1_0;
import com.torronix.scan.eventmodel.maven.MvnGoalExecutionFinished_1_1;
import com.torronix.scan.eventmodel.maven.MvnGoalExecutionFinished_1_2;
import com.torronix.scan.eventmodel.maven.MvnGoalExecutionStarted_1_0;
import com.torronix.scan.eventmodel.maven.MvnGoalInputsFileFingerprintSetting_1_0;
import com.torronix.scan.eventmodel.maven.MvnGoalInputsFilePropertyRoot_1_0;
import com.torronix.scan.eventmodel.maven.MvnGoalInputsFileProperty_1_0;
import com.torronix.scan.eventmodel.maven.MvnGoalInputsFileProperty_1_1;
import com.torronix.scan.eventmodel.maven.MvnGoalInputsFingerprintingFinished_1_0;
import com.torronix.scan.eventmodel.maven.MvnGoalInputsFingerprintingFinished_1_1;
import com.torronix.scan.eventmodel.maven.MvnGoalInputsFingerprintingFinished_2_0;
import com.torronix.scan.eventmodel.maven.MvnGoalInputsFingerprintingStarted_1_0;
import com.torronix.scan.eventmodel.maven.MvnGoalInputsImplementation_1_0;
import com.torronix.scan.eventmodel.maven.MvnGoalInputsPropertyNames_1_0;
import com.torronix.scan.eventmodel.maven.MvnGoalInputsValueProperties_1_0;
import com.torronix.scan.eventmodel.maven.MvnHardware_1_0;
import com.torronix.scan.eventmodel.maven.MvnJvm_1_0;
import com.torronix.scan.eventmodel.maven.MvnLocality_1_0;
import com.torronix.scan.eventmodel.maven.MvnOs_1_0;
import com.torronix.scan.eventmodel.maven.MvnOutputStyledText_1_0;
import com.torronix.scan.eventmodel.maven.MvnPluginApplication_1_0;
import com.torronix.scan.eventmodel.maven.MvnPlugin_1_0;
import com.torronix.scan.eventmodel.maven.MvnProjectFinished_1_0;
import com.torronix.scan.eventmodel.maven.MvnProjectStarted_1_0;
import com.torronix.scan.eventmodel.maven.MvnProjectStructure_1_0;
import com.torronix.scan.eventmodel.maven.MvnProjectStructure_1_1;
import com.torronix.scan.eventmodel.maven.MvnRepositoryPolicy_1_0;
import com.torronix.scan.eventmodel.maven.MvnRepository_1_0;
import com.torronix.scan.eventmodel.maven.MvnResolvedArtifact_1_0;
import com.torronix.scan.eventmodel.maven.MvnResourceUsage_1_0;
import com.torronix.scan.eventmodel.maven.MvnResourceUsage_2_0;
import com.torronix.scan.eventmodel.maven.MvnScopeIds_1_0;
import com.torronix.scan.eventmodel.maven.MvnScopeIds_1_1;
import com.torronix.scan.eventmodel.maven.MvnSettingsFinished_1_0;
import com.torronix.scan.eventmodel.maven.MvnSettingsStarted_1_0;
import com.torronix.scan.eventmodel.maven.MvnTestCaptureSetting_1_0;
import com.torronix.scan.eventmodel.maven.MvnTestFinished_1_0;
import com.torronix.scan.eventmodel.maven.MvnTestOutput_1_0;
import com.torronix.scan.eventmodel.maven.MvnTestStarted_1_0;
import com.torronix.scan.eventmodel.maven.MvnTestStarted_1_1;
import com.torronix.scan.eventmodel.maven.MvnTestStarted_1_2;
import com.torronix.scan.eventmodel.maven.MvnTestStarted_1_3;
import com.torronix.scan.eventmodel.maven.MvnTestStarted_1_4;
import com.torronix.scan.eventmodel.maven.MvnToolchainsFinished_1_0;
import com.torronix.scan.eventmodel.maven.MvnToolchainsStarted_1_0;
import com.torronix.scan.eventmodel.maven.MvnUserCaptureSettings_1_0;
import com.torronix.scan.eventmodel.maven.MvnUserCaptureSettings_1_1;
import com.torronix.scan.eventmodel.maven.MvnUserLink_1_0;
import com.torronix.scan.eventmodel.maven.MvnUserNamedValue_1_0;
import com.torronix.scan.eventmodel.maven.MvnUserTag_1_0;
import com.torronix.scan.eventmodel.maven.builtincache.MvnBuiltInCacheReport_1_0;
import com.torronix.scan.eventmodel.maven.extensions.MvnExtension_1_0;
import com.torronix.scan.eventmodel.maven.pts.MvnNotSelectedTestDurationEstimate_1_0;
import com.torronix.scan.eventmodel.maven.pts.MvnNotSelectedTest_1_0;
import com.torronix.scan.eventmodel.maven.pts.MvnTestSelectionFinished_1_0;
import com.torronix.scan.eventmodel.maven.pts.MvnTestSelectionFinished_1_1;
import com.torronix.scan.eventmodel.maven.pts.MvnTestSelectionStarted_1_0;
import com.torronix.scan.eventmodel.maven.pts.MvnTestSelectionStarted_1_1;
import com.torronix.scan.eventmodel.maven.servercallback.MvnBuildAgentCheckInFinished_1_0;
import com.torronix.scan.eventmodel.maven.test.MvnTestExecutorAssigned_1_0;
import com.torronix.scan.eventmodel.maven.test.MvnTestExecutorReleased_1_0;
import com.torronix.scan.eventmodel.maven.test.MvnTestGoalConfiguration_1_0;
import com.torronix.scan.eventmodel.maven.testdistribution.MvnRemoteTestExecutorsRequested_1_0;
import com.torronix.scan.eventmodel.maven.testdistribution.MvnTestDiscoveryFinished_1_0;
import com.torronix.scan.eventmodel.maven.testdistribution.MvnTestDiscoveryStarted_1_0;
import com.torronix.scan.eventmodel.maven.testdistribution.MvnTestDistributionConfiguration_1_0;
import com.torronix.scan.eventmodel.maven.testdistribution.MvnTestInputFileTransferBatchFinished_1_0;
import com.torronix.scan.eventmodel.maven.testdistribution.MvnTestInputFileTransferBatchStarted_1_0;
import com.torronix.scan.eventmodel.maven.testdistribution.MvnTestOutputFileTransferBatchFinished_1_0;
import com.torronix.scan.eventmodel.maven.testdistribution.MvnTestOutputFileTransferBatchStarted_1_0;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The enum must also be an EventTyped, because the reverse map below reads each constant's class
 * through the method reference EventTyped::getEventDataClass. Its descriptor methods let outside
 * code attach an EventDescriptor<EventFamily> to each constant after construction.
 */
public enum MvnEventType implements DescriptorHolder<EventFamily> {

    /**
     * Every constant wraps exactly one class literal, and that class, not the constant name, is
     * the key for fromEventDataClass. Constants are listed in declaration order, which is also the
     * order of values() and of ordinal(). Inserting a constant anywhere but the end shifts the
     * ordinal of every constant after it.
     */
    MVN_BASIC_MEMORY_STATS_1_0(MvnBasicMemoryStats_1_0.class),
    MVN_BUILD_AGENT_1_0(MvnBuildAgent_1_0.class),
    MVN_BUILD_CACHE_CONFIGURATION_1_0(MvnBuildCacheConfiguration_1_0.class),
    MVN_BUILD_CACHE_PACK_FINISHED_1_0(MvnBuildCachePackFinished_1_0.class),
    MVN_BUILD_CACHE_PACK_STARTED_1_0(MvnBuildCachePackStarted_1_0.class),
    MVN_BUILD_CACHE_REMOTE_LOAD_FINISHED_1_0(MvnBuildCacheRemoteLoadFinished_1_0.class),
    MVN_BUILD_CACHE_REMOTE_LOAD_STARTED_1_0(MvnBuildCacheRemoteLoadStarted_1_0.class),
    MVN_BUILD_CACHE_REMOTE_STORE_FINISHED_1_0(MvnBuildCacheRemoteStoreFinished_1_0.class),
    MVN_BUILD_CACHE_REMOTE_STORE_STARTED_1_0(MvnBuildCacheRemoteStoreStarted_1_0.class),
    MVN_BUILD_CACHE_UNPACK_FINISHED_1_0(MvnBuildCacheUnpackFinished_1_0.class),
    MVN_BUILD_CACHE_UNPACK_STARTED_1_0(MvnBuildCacheUnpackStarted_1_0.class),
    MVN_BUILD_FINISHED_1_0(MvnBuildFinished_1_0.class),
    MVN_BUILD_MODES_1_0(MvnBuildModes_1_0.class),
    MVN_BUILD_REQUESTED_GOALS_1_0(MvnBuildRequestedGoals_1_0.class),
    MVN_BUILD_STARTED_1_0(MvnBuildStarted_1_0.class),
    MVN_ENCODING_1_0(MvnEncoding_1_0.class),
    MVN_EXCEPTION_DATA_1_0(MvnExceptionData_1_0.class),
    MVN_EXECUTION_FINISHED_1_0(MvnExecutionFinished_1_0.class),
    MVN_EXECUTION_STARTED_1_0(MvnExecutionStarted_1_0.class),
    MVN_FILE_REF_ROOTS_1_0(MvnFileRefRoots_1_0.class),
    MVN_GOAL_EXECUTION_FINISHED_1_0(MvnGoalExecutionFinished_1_0.class),
    MVN_GOAL_EXECUTION_STARTED_1_0(MvnGoalExecutionStarted_1_0.class),
    MVN_GOAL_INPUTS_FINGERPRINTING_FINISHED_1_0(MvnGoalInputsFingerprintingFinished_1_0.class),
    MVN_GOAL_INPUTS_FINGERPRINTING_STARTED_1_0(MvnGoalInputsFingerprintingStarted_1_0.class),
    MVN_HARDWARE_1_0(MvnHardware_1_0.class),
    MVN_JVM_1_0(MvnJvm_1_0.class),
    MVN_LOCALITY_1_0(MvnLocality_1_0.class),
    MVN_OS_1_0(MvnOs_1_0.class),
    MVN_PLUGIN_APPLICATION_1_0(MvnPluginApplication_1_0.class),
    MVN_PLUGIN_1_0(MvnPlugin_1_0.class),
    MVN_PROJECT_FINISHED_1_0(MvnProjectFinished_1_0.class),
    MVN_PROJECT_STARTED_1_0(MvnProjectStarted_1_0.class),
    MVN_PROJECT_STRUCTURE_1_0(MvnProjectStructure_1_0.class),
    MVN_SCOPE_IDS_1_0(MvnScopeIds_1_0.class),
    MVN_SETTINGS_FINISHED_1_0(MvnSettingsFinished_1_0.class),
    MVN_SETTINGS_STARTED_1_0(MvnSettingsStarted_1_0.class),
    MVN_TOOLCHAINS_FINISHED_1_0(MvnToolchainsFinished_1_0.class),
    MVN_TOOLCHAINS_STARTED_1_0(MvnToolchainsStarted_1_0.class),
    MVN_USER_LINK_1_0(MvnUserLink_1_0.class),
    MVN_USER_NAMED_VALUE_1_0(MvnUserNamedValue_1_0.class),
    MVN_USER_TAG_1_0(MvnUserTag_1_0.class),
    MVN_BUILD_CACHE_LOCAL_LOAD_FINISHED_1_0(MvnBuildCacheLocalLoadFinished_1_0.class),
    MVN_BUILD_CACHE_LOCAL_LOAD_STARTED_1_0(MvnBuildCacheLocalLoadStarted_1_0.class),
    MVN_BUILD_CACHE_LOCAL_STORE_FINISHED_1_0(MvnBuildCacheLocalStoreFinished_1_0.class),
    MVN_BUILD_CACHE_LOCAL_STORE_STARTED_1_0(MvnBuildCacheLocalStoreStarted_1_0.class),
    MVN_GOAL_EXECUTION_FINISHED_1_1(MvnGoalExecutionFinished_1_1.class),
    MVN_GOAL_INPUTS_FILE_FINGERPRINT_SETTING_1_0(MvnGoalInputsFileFingerprintSetting_1_0.class),
    MVN_GOAL_INPUTS_FILE_PROPERTY_ROOT_1_0(MvnGoalInputsFilePropertyRoot_1_0.class),
    MVN_GOAL_INPUTS_FILE_PROPERTY_1_0(MvnGoalInputsFileProperty_1_0.class),
    MVN_GOAL_INPUTS_FINGERPRINTING_FINISHED_1_1(MvnGoalInputsFingerprintingFinished_1_1.class),
    MVN_GOAL_INPUTS_IMPLEMENTATION_1_0(MvnGoalInputsImplementation_1_0.class),
    MVN_GOAL_INPUTS_PROPERTY_NAMES_1_0(MvnGoalInputsPropertyNames_1_0.class),
    MVN_GOAL_INPUTS_VALUE_PROPERTIES_1_0(MvnGoalInputsValueProperties_1_0.class),
    MVN_OUTPUT_STYLED_TEXT_1_0(MvnOutputStyledText_1_0.class),
    MVN_SCOPE_IDS_1_1(MvnScopeIds_1_1.class),
    MVN_TEST_CAPTURE_SETTING_1_0(MvnTestCaptureSetting_1_0.class),
    MVN_TEST_FINISHED_1_0(MvnTestFinished_1_0.class),
    MVN_TEST_STARTED_1_0(MvnTestStarted_1_0.class),
    MVN_DEPENDENCY_RESOLUTION_DATA_1_0(MvnDependencyResolutionData_1_0.class),
    MVN_DEPENDENCY_RESOLUTION_FINISHED_1_0(MvnDependencyResolutionFinished_1_0.class),
    MVN_DEPENDENCY_RESOLUTION_STARTED_1_0(MvnDependencyResolutionStarted_1_0.class),
    MVN_REPOSITORY_POLICY_1_0(MvnRepositoryPolicy_1_0.class),
    MVN_REPOSITORY_1_0(MvnRepository_1_0.class),
    MVN_BUILD_SCAN_UPLOAD_SETTINGS_1_0(MvnBuildScanUploadSettings_1_0.class),
    MVN_PROJECT_STRUCTURE_1_1(MvnProjectStructure_1_1.class),
    MVN_DEPENDENCY_RESOLUTION_DOWNLOAD_FINISHED_1_0(MvnDependencyResolutionDownloadFinished_1_0.class),
    MVN_DEPENDENCY_RESOLUTION_DOWNLOAD_STARTED_1_0(MvnDependencyResolutionDownloadStarted_1_0.class),
    MVN_DEPENDENCY_RESOLUTION_DURATION_SUMMARY_1_0(MvnDependencyResolutionDurationSummary_1_0.class),
    MVN_TEST_OUTPUT_1_0(MvnTestOutput_1_0.class),
    MVN_USER_CAPTURE_SETTINGS_1_0(MvnUserCaptureSettings_1_0.class),
    MVN_GOAL_INPUTS_FILE_PROPERTY_1_1(MvnGoalInputsFileProperty_1_1.class),
    MVN_BUILD_CACHE_CONFIGURATION_1_1(MvnBuildCacheConfiguration_1_1.class),
    MVN_BUILD_MODES_1_1(MvnBuildModes_1_1.class),
    /**
     * Lookup goes by the class passed here. For example,
     * fromEventDataClass(MvnTestSelectionStarted_1_0.class) returns
     * MVN_TASK_SELECTION_STARTED_1_0, and the same holds for the finished class and
     * MVN_TASK_SELECTION_FINISHED_1_0.
     */
    MVN_TASK_SELECTION_STARTED_1_0(MvnTestSelectionStarted_1_0.class),
    MVN_TASK_SELECTION_FINISHED_1_0(MvnTestSelectionFinished_1_0.class),
    MVN_NOT_SELECTED_TEST_1_0(MvnNotSelectedTest_1_0.class),
    MVN_NOT_SELECTED_TEST_DURATION_ESTIMATE_1_0(MvnNotSelectedTestDurationEstimate_1_0.class),
    MVN_TEST_STARTED_1_1(MvnTestStarted_1_1.class),
    MVN_BUILD_CACHE_CONFIGURATION_1_2(MvnBuildCacheConfiguration_1_2.class),
    MVN_GOAL_EXECUTION_FINISHED_1_2(MvnGoalExecutionFinished_1_2.class),
    MVN_EXTENSION_1_0(MvnExtension_1_0.class),
    MVN_TEST_STARTED_1_2(MvnTestStarted_1_2.class),
    MVN_BUILD_CACHE_CONFIGURATION_1_3(MvnBuildCacheConfiguration_1_3.class),
    MVN_TEST_STARTED_1_3(MvnTestStarted_1_3.class),
    MVN_GOAL_INPUTS_FINGERPRINTING_FINISHED_2_0(MvnGoalInputsFingerprintingFinished_2_0.class),
    MVN_BUILT_IN_CACHE_REPORT_1_0(MvnBuiltInCacheReport_1_0.class),
    MVN_TEST_EXECUTOR_ASSIGNED_1_0(MvnTestExecutorAssigned_1_0.class),
    MVN_TEST_EXECUTOR_RELEASED_1_0(MvnTestExecutorReleased_1_0.class),
    MVN_TEST_GOAL_CONFIGURATION_1_0(MvnTestGoalConfiguration_1_0.class),
    MVN_TEST_INPUT_FILE_TRANSFER_BATCH_STARTED_1_0(MvnTestInputFileTransferBatchStarted_1_0.class),
    MVN_TEST_INPUT_FILE_TRANSFER_BATCH_FINISHED_1_0(MvnTestInputFileTransferBatchFinished_1_0.class),
    MVN_TEST_OUTPUT_FILE_TRANSFER_BATCH_STARTED_1_0(MvnTestOutputFileTransferBatchStarted_1_0.class),
    MVN_TEST_OUTPUT_FILE_TRANSFER_BATCH_FINISHED_1_0(MvnTestOutputFileTransferBatchFinished_1_0.class),
    MVN_TEST_DISCOVERY_STARTED_1_0(MvnTestDiscoveryStarted_1_0.class),
    MVN_TEST_DISCOVERY_FINISHED_1_0(MvnTestDiscoveryFinished_1_0.class),
    MVN_TEST_DISTRIBUTION_CONFIGURATION_1_0(MvnTestDistributionConfiguration_1_0.class),
    MVN_TASK_SELECTION_STARTED_1_1(MvnTestSelectionStarted_1_1.class),
    MVN_REMOTE_TEST_EXECUTORS_REQUESTED_1_0(MvnRemoteTestExecutorsRequested_1_0.class),
    MVN_TEST_STARTED_1_4(MvnTestStarted_1_4.class),
    MVN_BUILD_CACHE_REMOTE_STORE_FINISHED_1_1(MvnBuildCacheRemoteStoreFinished_1_1.class),
    MVN_TEST_SELECTION_FINISHED_1_1(MvnTestSelectionFinished_1_1.class),
    MVN_RESOURCE_USAGE_1_0(MvnResourceUsage_1_0.class),
    MVN_USER_CAPTURE_SETTINGS_1_1(MvnUserCaptureSettings_1_1.class),
    MVN_RESOURCE_USAGE_2_0(MvnResourceUsage_2_0.class),
    MVN_BUILD_CACHE_REMOTE_STORE_FINISHED_1_2(MvnBuildCacheRemoteStoreFinished_1_2.class),
    MVN_BUILD_MODES_1_2(MvnBuildModes_1_2.class),
    MVN_BUILD_CACHE_CONFIGURATION_2_0(MvnBuildCacheConfiguration_2_0.class),
    MVN_BUILD_AGENT_CHECK_IN_FINISHED_1_0(MvnBuildAgentCheckInFinished_1_0.class),
    MVN_BUILD_CACHE_REMOTE_LOAD_FINISHED_1_1(MvnBuildCacheRemoteLoadFinished_1_1.class),
    MVN_BUILD_CACHE_REMOTE_STORE_FINISHED_1_3(MvnBuildCacheRemoteStoreFinished_1_3.class),
    MVN_BUILD_CACHE_REMOTE_FALLBACK_1_0(MvnBuildCacheRemoteFallback_1_0.class),
    MVN_BUILD_MODES_1_3(MvnBuildModes_1_3.class),
    /**
     * This is the last constant, and the semicolon ends the list. A new event version goes after
     * it with its own distinct class, so existing ordinals stay unchanged and the reverse map gets
     * no duplicate key.
     */
    MVN_RESOLVED_ARTIFACT_1_0(MvnResolvedArtifact_1_0.class);

    /**
     * Set once by the constructor from a class literal, so it is never null for any constant. It
     * is the value getEventDataClass returns and the key under which the constant is stored in
     * eventTypesByClass.
     */
    private final Class<? extends EventData> eventDataClass;
    /**
     * Not final and not set by the constructor, so it starts as null. It changes only through
     * setDescriptor. Because enum constants are singletons, every user of a constant shares this
     * one slot.
     */
    private EventDescriptor<EventFamily> descriptor;

    static {
        // Enum constants are always initialized before any other static code, so all constants
        // exist when this registration runs. Static initializers run in textual order, so this
        // block also runs before eventTypesByClass is assigned further down.
        EventDescriptor.register(MvnEventType.class, EventFamily.class, BuildAgentType.MAVEN);
    }

    <T extends EventData> MvnEventType(Class<T> eventDataClass) {
        // Only the class is stored here. An enum constructor cannot read the enum's non-constant
        // static fields, because they are not yet initialized while constants are being built.
        // That is why the reverse map is built later in a static field initializer rather than
        // filled from this constructor.
        this.eventDataClass = eventDataClass;
    }

    /**
     * Returns whatever setDescriptor last stored for this constant, or null if it has not been
     * called yet. Callers that read the descriptor before it is set get null, not an exception.
     */
    @Override
    public EventDescriptor<EventFamily> getDescriptor() {
        return descriptor;
    }

    /**
     * Replaces any earlier descriptor for this constant without a check. A second call therefore
     * overwrites the first for every user of the constant.
     */
    @Override
    public void setDescriptor(EventDescriptor<EventFamily> descriptor) {
        this.descriptor = descriptor;
    }

    /**
     * Returns the class fixed at construction. It is the same value the reverse map uses as its
     * key, so fromEventDataClass(c.getEventDataClass()) yields c for every constant c.
     */
    @Override
    public Class<? extends EventData> getEventDataClass() {
        return eventDataClass;
    }

    /**
     * Built once, during class initialization, from values(), with each constant's class as the
     * key and the constant itself as the value. Collectors.toMap throws IllegalStateException if
     * two constants share a class. That exception would make initialization of the enum fail, so
     * every class literal in the list must be unique, as it is now. For example,
     * MvnBuildModes_1_3.class maps to MVN_BUILD_MODES_1_3. The unmodifiable wrapper stops later
     * changes through this reference.
     */
    private static final Map<? extends Class<? extends EventData>, MvnEventType> eventTypesByClass =
        Collections.unmodifiableMap(Arrays.stream(MvnEventType.values())
            .collect(Collectors.toMap(EventTyped::getEventDataClass, eventType -> eventType)));

    /**
     * Finds the constant for an exact event data class. Class objects compare by identity, so a
     * subclass of a mapped class is not matched. A class with no constant, such as one not listed
     * here, gives null rather than an exception, and callers must handle that.
     */
    public static MvnEventType fromEventDataClass(Class<? extends EventData> eventClass) {
        // The call is a single map lookup with no fallback or search through values(), so it costs
        // the same regardless of how many constants are listed.
        return eventTypesByClass.get(eventClass);
    }

}
