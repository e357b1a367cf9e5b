/*
 * Maps each kind of Maven build-scan event to the versioned EventData class that carries its
 * payload, one enum constant per event type and version. Each constant holds its payload class
 * from construction and gets its VersionedEventDescriptor later through setDescriptor, which the
 * registration in the static block is there to drive. After the constants are built, a static map
 * keyed by payload class is filled from values(), so findByEventClass can turn a payload class
 * back into its constant. Java runs the static initializers in textual order, so the registration
 * call runs before that map is built.
 */
package com.torronix.scan.agent.serialization.scan.event;

import com.torronix.enterprise.version.buildagent.BuildAgent;
import com.torronix.scan.eventmodel.EventData;
import com.torronix.scan.eventmodel.maven.MvnBasicMemoryStats_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildAgent_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheConfiguration_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheConfiguration_1_1;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheConfiguration_1_2;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheLocalLoadFinished_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheLocalLoadStarted_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheLocalStoreFinished_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheLocalStoreStarted_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildCachePackFinished_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildCachePackStarted_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheRemoteLoadFinished_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheRemoteLoadStarted_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheRemoteStoreFinished_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheRemoteStoreStarted_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheUnpackFinished_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheUnpackStarted_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildFinished_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildModes_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildModes_1_1;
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
import com.torronix.scan.eventmodel.maven.MvnGoalExecutionStarted_1_0;
import com.torronix.scan.eventmodel.maven.MvnGoalInputsFileFingerprintSetting_1_0;
import com.torronix.scan.eventmodel.maven.MvnGoalInputsFilePropertyRoot_1_0;
import com.torronix.scan.eventmodel.maven.MvnGoalInputsFileProperty_1_0;
import com.torronix.scan.eventmodel.maven.MvnGoalInputsFileProperty_1_1;
import com.torronix.scan.eventmodel.maven.MvnGoalInputsFingerprintingFinished_1_0;
import com.torronix.scan.eventmodel.maven.MvnGoalInputsFingerprintingFinished_1_1;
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
import com.torronix.scan.eventmodel.maven.MvnScopeIds_1_0;
import com.torronix.scan.eventmodel.maven.MvnScopeIds_1_1;
import com.torronix.scan.eventmodel.maven.MvnSettingsFinished_1_0;
import com.torronix.scan.eventmodel.maven.MvnSettingsStarted_1_0;
import com.torronix.scan.eventmodel.maven.MvnTestCaptureSetting_1_0;
import com.torronix.scan.eventmodel.maven.MvnTestFinished_1_0;
import com.torronix.scan.eventmodel.maven.MvnTestOutput_1_0;
import com.torronix.scan.eventmodel.maven.MvnTestStarted_1_0;
import com.torronix.scan.eventmodel.maven.MvnTestStarted_1_1;
import com.torronix.scan.eventmodel.maven.MvnToolchainsFinished_1_0;
import com.torronix.scan.eventmodel.maven.MvnToolchainsStarted_1_0;
import com.torronix.scan.eventmodel.maven.MvnUserCaptureSettings_1_0;
import com.torronix.scan.eventmodel.maven.MvnUserLink_1_0;
import com.torronix.scan.eventmodel.maven.MvnUserNamedValue_1_0;
import com.torronix.scan.eventmodel.maven.MvnUserTag_1_0;
import com.torronix.scan.eventmodel.maven.pts.MvnNotSelectedTestDurationEstimate_1_0;
import com.torronix.scan.eventmodel.maven.pts.MvnNotSelectedTest_1_0;
import com.torronix.scan.eventmodel.maven.pts.MvnTestSelectionFinished_1_0;
import com.torronix.scan.eventmodel.maven.pts.MvnTestSelectionStarted_1_0;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Each constant fixes one payload class, reported by getEventDataClass, and one descriptor slot,
 * filled in through setDescriptor.
 */
public enum MavenEventType implements VersionedEventType<ProductType> {

    /**
     * Each version of an event is its own constant with its own class, for example
     * MVN_SCOPE_IDS_1_0 and MVN_SCOPE_IDS_1_1, so both versions can be mapped and looked up side
     * by side. No two constants may share a class, because the lookup map built below rejects
     * duplicate keys and class initialization would then fail.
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

    /**
     * Constants from here down are grouped in blocks; values(), and so the stream that builds the
     * lookup map, follows this declaration order.
     */
    MVN_BUILD_CACHE_LOCAL_LOAD_FINISHED_1_0(MvnBuildCacheLocalLoadFinished_1_0.class),
    MVN_BUILD_CACHE_LOCAL_LOAD_STARTED_1_0(MvnBuildCacheLocalLoadStarted_1_0.class),
    MVN_BUILD_CACHE_LOCAL_STORE_FINISHED_1_0(MvnBuildCacheLocalStoreFinished_1_0.class),
    MVN_BUILD_CACHE_LOCAL_STORE_STARTED_1_0(MvnBuildCacheLocalStoreStarted_1_0.class),

    /**
     * A newer version sits alongside the older one rather than replacing it:
     * MVN_GOAL_EXECUTION_FINISHED_1_0 and this 1_1 constant each keep their own payload class.
     */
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
     * These four constants take their payload classes from the pts subpackage; the lookup map
     * treats them the same as the others.
     */
    MVN_TASK_SELECTION_STARTED_1_0(MvnTestSelectionStarted_1_0.class),
    MVN_TASK_SELECTION_FINISHED_1_0(MvnTestSelectionFinished_1_0.class),
    MVN_NOT_SELECTED_TEST_1_0(MvnNotSelectedTest_1_0.class),
    MVN_NOT_SELECTED_TEST_DURATION_ESTIMATE_1_0(MvnNotSelectedTestDurationEstimate_1_0.class),

    MVN_TEST_STARTED_1_1(MvnTestStarted_1_1.class),
    /**
     * The trailing comma before the semicolon is legal Java and ends the constant list, so a new
     * constant can go on its own line before the semicolon.
     */
    MVN_BUILD_CACHE_CONFIGURATION_1_2(MvnBuildCacheConfiguration_1_2.class),;

    /**
     * Not final, because the value arrives after construction through setDescriptor; in this enum,
     * setDescriptor is the only code that writes it.
     */
    private VersionedEventDescriptor<ProductType> descriptor;
    /**
     * Set once in the constructor and used as the key of the lookup map, so it must be distinct
     * for every constant.
     */
    private final Class<? extends EventData> eventDataClass;

    static {
        // assigns a descriptor to every constant of this enum
        VersionedEventDescriptor.register(MavenEventType.class, ProductType.class, BuildAgent.MAVEN);
    }

    /**
     * The type parameter only requires the argument to be an EventData class; the value is stored
     * under the wider wildcard type.
     */
    private <T extends EventData> MavenEventType(Class<T> cls) {
        this.eventDataClass = cls;
    }

    /**
     * Returns whatever setDescriptor last stored. Until setDescriptor is called for this constant,
     * the result is null.
     */
    @Override
    public VersionedEventDescriptor<ProductType> getDescriptor() {
        return this.descriptor;
    }

    /**
     * Overwrites the descriptor for this one constant. Enum constants are single instances, so
     * every holder of this constant sees the new value.
     */
    @Override
    public void setDescriptor(VersionedEventDescriptor<ProductType> versionedEventDescriptor) {
        this.descriptor = versionedEventDescriptor;
    }

    /**
     * Returns the payload class given at construction; the lookup map below is keyed on this
     * value.
     */
    @Override
    public Class<? extends EventData> getEventDataClass() {
        return this.eventDataClass;
    }

    /**
     * Built from values() after all constants and the registration block, so it covers every
     * constant. Collectors.toMap throws IllegalStateException when two constants return the same
     * class, which aborts class initialization. The unmodifiable wrapper makes the lookup table
     * read-only.
     */
    private static final Map<? extends Class<? extends EventData>, MavenEventType> typeByEventClass = Collections.unmodifiableMap(
        Arrays.stream(values()).collect(Collectors.toMap(MavenEventType::getEventDataClass, Function.identity())));

    /**
     * Matches by exact Class equality, so passing MvnScopeIds_1_1.class returns MVN_SCOPE_IDS_1_1
     * and passing MvnScopeIds_1_0.class returns MVN_SCOPE_IDS_1_0. A class that no constant
     * declares, including a subclass of a declared one, finds no entry and yields null, so callers
     * must handle a null result.
     */
    public static MavenEventType findByEventClass(Class<? extends EventData> cls) {
        return typeByEventClass.get(cls);
    }

}
