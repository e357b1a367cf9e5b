/*
 * Lists every Maven event data class as a version-specific event type. Each constant's constructor
 * reads the event name and major and minor version from its class's simple name. The static block
 * then gives each constant a compact short id built from its event-name ordinal, its version
 * ordinal within that name, and the build tool's ordinal. A read-only map goes from data class
 * back to event type, so the one-letter lookup method can find the type for any of these classes.
 */
package com.torronix.scan.eventmodel;

import com.torronix.scan.b.a.c;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

/**
 * Event type of a version specific event occurrence. See {@link VersionedEventType} for more info.
 *
 * NB: the order of elements in the enum declaration is used to build the id, so it must not change.
 */
public enum VersionedEventTypeMaven implements VersionedEventType {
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
     * Shares the name of the earlier 1_0 constant, so it gets the same event type id and version
     * ordinal 1.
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
    MVN_BUILD_SCAN_UPLOAD_SETTINGS_1_0(MvnBuildScanUploadSettings_1_0.class);


    /**
     * Its ordinal fills the lowest bits of every id in this enum.
     */
    private static final c BUILD_TOOL_TYPE = c.MAVEN;

    private final Class<? extends EventData> eventDataClass;
    private final String eventName;
    private final byte majorVersion;
    private final byte minorVersion;
    /**
     * Not final because it is set in the static block, which runs only after all constants have
     * been built.
     */
    private short id;

    /**
     * Package-private and filled in by the static block: an ordinal per distinct event name,
     * counting from Byte.MIN_VALUE.
     */
    int eventTypeId;
    /**
     * Counts repeats of one event name in declaration order, starting at 0.
     */
    int versionOrdinal;

    private static final Map<? extends Class<? extends EventData>, VersionedEventType> VET_FOR_EVENT_DATA_CLASS;

    static {
        byte agentOrdinal = (byte) BUILD_TOOL_TYPE.ordinal();
        Map<String, Integer> eventOrdinals = new HashMap<>();
        Map<String, Integer> currentVersionOrdinals = new HashMap<>();

        for (VersionedEventTypeMaven vet : values()) {
            // Each new name gets Byte.MIN_VALUE plus the number of names seen so far, and a
            // repeated name keeps its first value. MvnBasicMemoryStats gets -128 and
            // MvnGoalExecutionFinished, the 21st distinct name, gets -108. Inserting a new name
            // before the end would shift every later name's value.
            vet.eventTypeId = eventOrdinals.computeIfAbsent(vet.eventName, name -> Byte.MIN_VALUE + eventOrdinals.size());
            vet.versionOrdinal = currentVersionOrdinals.compute(vet.eventName, (name, prev) -> prev == null ? 0 : prev + 1);

            // The shift binds tighter than |, so this is (typeId << 8) | (versionOrdinal << 3) |
            // agentOrdinal cut to 16 bits. For MVN_GOAL_EXECUTION_FINISHED_1_1: (-108 << 8) is
            // -27648, OR (1 << 3) gives -27640, then the agent ordinal is ORed in.
            vet.id = (short) (vet.eventTypeId << VersionedEventType.TYPE_BIT_COUNT | vet.versionOrdinal << VersionedEventType.AGENT_BIT_COUNT | agentOrdinal);
        }

        // Collectors.toMap throws IllegalStateException on a duplicate key, so each data class may
        // back only one constant or class initialisation fails.
        VET_FOR_EVENT_DATA_CLASS = Collections.unmodifiableMap(Arrays.stream(values()).collect(Collectors.toMap(VersionedEventType::eventDataClass, vet -> vet)));
    }

    /**
     * The matcher has already found a match. For MvnGoalExecutionFinished_1_1, group 1 is
     * "MvnGoalExecutionFinished" and groups 2 and 3 both parse to 1. Byte.parseByte throws for
     * version numbers above 127.
     */
    VersionedEventTypeMaven(Class<? extends EventData> eventDataClass) {
        this.eventDataClass = eventDataClass;
        Matcher classNameMatcher = VersionedEventType.classNameMatcher(eventDataClass);
        this.eventName = classNameMatcher.group(1);
        this.majorVersion = Byte.parseByte(classNameMatcher.group(2));
        this.minorVersion = Byte.parseByte(classNameMatcher.group(3));
    }

    @Override
    public short id() {
        return id;
    }

    @Override
    public Class<? extends EventData> eventDataClass() {
        return eventDataClass;
    }

    @Override
    public String eventName() {
        return eventName;
    }

    @Override
    public byte majorVersion() {
        return majorVersion;
    }

    @Override
    public byte minorVersion() {
        return minorVersion;
    }

    /**
     * Returns the constant built for exactly this class, or null for a class not listed here,
     * including subclasses.
     */
    public static VersionedEventType b(Class<? extends EventData> eventClass) {
        return VET_FOR_EVENT_DATA_CLASS.get(eventClass);
    }
}
