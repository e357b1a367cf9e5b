/*
 * Lists the Maven build event types known to the scan serialization layer, pairing each constant
 * with the event data class whose instances it describes. Loading the enum runs a static block
 * with two steps. It first passes the enum, MavenEventKind and the Maven build tool type to
 * EventTypeDescriptor.initialize. It then builds an immutable lookup from event data class to
 * constant. Each constant also holds a mutable descriptor, read and written through the getter and
 * setter that VersionedEventType requires. Code that starts from an event data class calls
 * fromEventDataClass to find the matching constant.
 */
package com.torronix.scan.agent.serialization.scan.eventtype;

import com.torronix.enterprise.version.buildagent.BuildToolType;
import com.torronix.scan.eventmodel.EventData;
import com.torronix.scan.eventmodel.maven.MvnBasicMemoryStats_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildAgent_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheConfiguration_1_0;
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
import com.torronix.scan.eventmodel.maven.MvnToolchainsFinished_1_0;
import com.torronix.scan.eventmodel.maven.MvnToolchainsStarted_1_0;
import com.torronix.scan.eventmodel.maven.MvnUserCaptureSettings_1_0;
import com.torronix.scan.eventmodel.maven.MvnUserLink_1_0;
import com.torronix.scan.eventmodel.maven.MvnUserNamedValue_1_0;
import com.torronix.scan.eventmodel.maven.MvnUserTag_1_0;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Two versions of one event, such as MvnGoalExecutionFinished_1_0 and
 * MvnGoalExecutionFinished_1_1, are separate constants with separate classes. A version is
 * therefore chosen by naming the exact class, not by any field on the constant.
 */
public enum MavenEventType implements VersionedEventType<MavenEventKind> {

    /**
     * Constant names are the upper-snake form of their event data class name with the version
     * suffix kept, e.g. MvnBasicMemoryStats_1_0 becomes MVN_BASIC_MEMORY_STATS_1_0. Declaration
     * order fixes each ordinal and the order that values() returns, which the static block walks
     * when it builds the class index. No two constants may share an event data class.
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
    /**
     * The lone semicolon ends the constant list so that fields and methods can follow it; new
     * event types go above it.
     */
    ;

    /**
     * Set by the constructor and never reassigned; it is also the key under which this constant is
     * indexed in eventTypesByClass.
     */
    private final Class<? extends EventData> eventDataClass;
    /**
     * Neither final nor set by the constructor, so it holds null until setDescriptor is called;
     * inside this enum nothing assigns it except that setter.
     */
    private EventTypeDescriptor<MavenEventKind> descriptor;
    /**
     * Filled once in the static block and wrapped as unmodifiable, so no entries can be added or
     * removed later. Collectors.toMap throws IllegalStateException on a duplicate key, so two
     * constants with the same class would make class initialization fail rather than keep one of
     * them.
     */
    private final static Map<? extends Class<? extends EventData>, MavenEventType> eventTypesByClass;

    static {
        // Java constructs every enum constant before running a static block in the same enum, so
        // values() and each constant's data class are already complete when this call and the
        // indexing below run.
        EventTypeDescriptor.initialize(MavenEventType.class, MavenEventKind.class, BuildToolType.MAVEN);

        // Index the constants by their event data class
        eventTypesByClass = Collections.unmodifiableMap(Arrays.stream(values())
            .collect(Collectors.toMap(MavenEventType::getEventDataClass, e -> e))
        );
    }

    <T extends EventData> MavenEventType(Class<T> eventDataClass) {
        // The type parameter T only requires the argument to be an EventData subtype. It is not
        // retained, and the class is stored under the wildcard field type.
        this.eventDataClass = eventDataClass;
    }

    /**
     * Returns whatever setDescriptor last stored on this constant, or null if it was never called.
     */
    @Override
    public EventTypeDescriptor<MavenEventKind> getDescriptor() {
        return descriptor;
    }

    /**
     * Replaces any earlier descriptor without checking it. Because each constant is a single
     * shared instance, the new value is what every later getDescriptor call on that constant
     * returns, wherever it is made.
     */
    @Override
    public void setDescriptor(EventTypeDescriptor<MavenEventKind> descriptor) {
        this.descriptor = descriptor;
    }

    /**
     * Returns the class given to the constructor. The static block uses this method as the key
     * extractor when it builds eventTypesByClass, so its result decides which class maps to which
     * constant.
     */
    @Override
    public Class<? extends EventData> getEventDataClass() {
        return eventDataClass;
    }

    /**
     * Looks the class up by exact match with no version fallback. For example,
     * MvnScopeIds_1_1.class returns MVN_SCOPE_IDS_1_1 and MvnScopeIds_1_0.class returns
     * MVN_SCOPE_IDS_1_0. A class with no constant, including a subclass of a listed class, is not
     * a key and yields null, so callers must handle a null result.
     */
    public static MavenEventType fromEventDataClass(Class<? extends EventData> eventDataClass) {
        return eventTypesByClass.get(eventDataClass);
    }
}
