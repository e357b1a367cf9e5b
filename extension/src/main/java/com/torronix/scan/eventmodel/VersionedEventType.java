package com.torronix.scan.eventmodel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each event object belongs to a certain type.
 *
 * Each event java class carries a "_major_minor" suffix in its simple name that represents its version;
 * the event name and the version numbers are read from that name.
 */
public interface VersionedEventType {
    /**
     * Id layout: event type in the bits above 8, version ordinal in bits 3 to 7, agent in the low
     * 3 bits.
     */
    byte TYPE_BIT_COUNT = 8;
    byte TYPE_VERSION_BIT_COUNT = 5;
    byte AGENT_BIT_COUNT = 3;

    Class<? extends EventData> eventDataClass();

    String eventName();

    byte majorVersion();

    byte minorVersion();

    short id();

    /**
     * find() accepts the pattern anywhere in the simple name.
     */
    static Matcher classNameMatcher(Class<? extends EventData> eventDataClass) {
        String classSimpleName = eventDataClass.getSimpleName();
        Matcher matcher = Pattern.compile("([a-zA-Z]+)_(\\d+)_(\\d+)").matcher(classSimpleName);
        Preconditions.checkState(matcher.find(), () -> classSimpleName + " has invalid format!");
        return matcher;
    }
}
