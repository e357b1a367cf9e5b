/*
 * Maps each supported Maven build event to the class that carries its data, with one enum constant
 * per data class and schema version, and exposes that class and a descriptor through
 * EventTypeBinding. The static block registers the whole enum with EventDescriptor under
 * MavenEventFamily and the MAVEN build agent type. It then builds an unmodifiable map from data
 * class to constant. findByEventDataClass reads that map, so it is the reverse of
 * getEventDataClass. The descriptor is the only mutable state: it stays null until setDescriptor
 * stores one, and getDescriptor returns whatever was stored last.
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
import com.torronix.scan.eventmodel.maven.MvnGoalExecutionFinished_1_2;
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
import com.torronix.scan.eventmodel.maven.MvnTestStarted_1_2;
import com.torronix.scan.eventmodel.maven.MvnToolchainsFinished_1_0;
import com.torronix.scan.eventmodel.maven.MvnToolchainsStarted_1_0;
import com.torronix.scan.eventmodel.maven.MvnUserCaptureSettings_1_0;
import com.torronix.scan.eventmodel.maven.MvnUserLink_1_0;
import com.torronix.scan.eventmodel.maven.MvnUserNamedValue_1_0;
import com.torronix.scan.eventmodel.maven.MvnUserTag_1_0;
import com.torronix.scan.eventmodel.maven.extensions.MvnExtension_1_0;
import com.torronix.scan.eventmodel.maven.pts.MvnNotSelectedTestDurationEstimate_1_0;
import com.torronix.scan.eventmodel.maven.pts.MvnNotSelectedTest_1_0;
import com.torronix.scan.eventmodel.maven.pts.MvnTestSelectionFinished_1_0;
import com.torronix.scan.eventmodel.maven.pts.MvnTestSelectionStarted_1_0;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * As in any enum, every constant is built in declaration order before the static block runs, so
 * the values() call inside that block already sees all of them.
 */
public enum MavenEventType
    implements EventTypeBinding<MavenEventFamily> {


    /**
     * Each constant takes only its data class, and its name mirrors that class with the version
     * suffix. Declaration order fixes ordinal(), so inserting or reordering constants shifts the
     * ordinals of every constant after them.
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

    /**
     * A newer schema version gets its own constant beside the old one instead of replacing it, so
     * MvnGoalExecutionFinished_1_0 and _1_1 both stay resolvable through findByEventDataClass.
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

    /**
     * MvnBuildCacheConfiguration now has four bound versions, 1_0 through 1_3, each kept as a
     * separate constant and a separate lookup key.
     */
    MVN_BUILD_CACHE_CONFIGURATION_1_1(MvnBuildCacheConfiguration_1_1.class),

    MVN_BUILD_MODES_1_1(MvnBuildModes_1_1.class),

    /**
     * This constant and the next bind the MvnTestSelection classes from the pts package.
     * findByEventDataClass matches on the class, not the constant name, so those classes resolve
     * to these two constants.
     */
    MVN_TASK_SELECTION_STARTED_1_0(MvnTestSelectionStarted_1_0.class),

    MVN_TASK_SELECTION_FINISHED_1_0(MvnTestSelectionFinished_1_0.class),

    MVN_NOT_SELECTED_TEST_1_0(MvnNotSelectedTest_1_0.class),

    MVN_NOT_SELECTED_TEST_DURATION_ESTIMATE_1_0(MvnNotSelectedTestDurationEstimate_1_0.class),

    MVN_TEST_STARTED_1_1(MvnTestStarted_1_1.class),

    MVN_BUILD_CACHE_CONFIGURATION_1_2(MvnBuildCacheConfiguration_1_2.class),

    MVN_GOAL_EXECUTION_FINISHED_1_2(MvnGoalExecutionFinished_1_2.class),

    /**
     * The extension event class comes from the extensions subpackage but is bound and looked up
     * exactly like the others.
     */
    MVN_EXTENSION_1_0(MvnExtension_1_0.class),

    MVN_TEST_STARTED_1_2(MvnTestStarted_1_2.class),

    /**
     * Any constant added after this one must use a data class that is not already bound, or
     * building the lookup map in the static block fails.
     */
    MVN_BUILD_CACHE_CONFIGURATION_1_3(MvnBuildCacheConfiguration_1_3.class),
    /**
     * The lone semicolon ends the constant list so that fields, the static block and methods can
     * follow.
     */
    ;

    /**
     * Set once in the constructor and never changed. It is both what getEventDataClass returns and
     * the key this constant gets in the lookup map.
     */
    private final Class<? extends EventData> eventDataType;
    /**
     * Not final because it is filled after construction through setDescriptor. An enum constant is
     * a single shared instance, so a later setDescriptor call replaces the descriptor for every
     * holder of that constant.
     */
    private EventDescriptor<MavenEventFamily> descriptor;
    /**
     * Keyed by exact data class and wrapped as unmodifiable, so the bindings cannot change through
     * this reference after class initialization. Collectors.toMap throws IllegalStateException on
     * a duplicate key. Two constants sharing a data class would therefore fail the static
     * initializer, which surfaces as ExceptionInInitializerError on first use of the enum.
     */
    private final static Map<? extends Class<? extends EventData>, MavenEventType> eventTypesByDataClass;

    static {
        // Passes the enum class itself together with its family class and the MAVEN agent type. It
        // runs inside the enum's static initialization, after all constants exist but before the
        // lookup map is assigned.
        EventDescriptor.register(
            MavenEventType.class,
            MavenEventFamily.class,
            BuildAgentType.MAVEN
        );

        // Lookup of event types by their event data class
        eventTypesByDataClass = Collections.unmodifiableMap(
            Arrays.stream(values())
                .collect(
                    Collectors.toMap(
                        MavenEventType::getEventDataClass,
                        eventType -> eventType
                    )
                )
        );
    }

    <T extends EventData> MavenEventType(Class<T> eventDataClass) {
        // Stores the class argument as given. The type parameter T only ensures at compile time
        // that the class is an EventData subtype.
        this.eventDataType = eventDataClass;
    }

    /**
     * Returns the field as it stands, so it is null for a constant whose descriptor was never set.
     */
    @Override
    public EventDescriptor<MavenEventFamily> getDescriptor() {
        return descriptor;
    }

    /**
     * Overwrites any earlier descriptor without checking what was there before.
     */
    @Override
    public void setDescriptor(EventDescriptor<MavenEventFamily> descriptor) {
        this.descriptor = descriptor;
    }

    /**
     * Returns the class given to the constructor, for example MvnJvm_1_0.class for MVN_JVM_1_0.
     */
    @Override
    public Class<? extends EventData> getEventDataClass() {
        return this.eventDataType;
    }

    /**
     * Uses an exact-class map lookup. For example, MvnScopeIds_1_1.class yields MVN_SCOPE_IDS_1_1.
     * Any class with no constant, including a subclass of a bound class, yields null, so callers
     * must handle null.
     */
    public static MavenEventType findByEventDataClass(Class<? extends EventData> eventClass) {
        return eventTypesByDataClass.get(eventClass);
    }

}
