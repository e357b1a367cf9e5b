package com.torronix.scan.eventmodel;

import java.util.regex.Matcher;

/**
 * Event type backed by fields rather than fixed values. See {@link VersionedEventType} for more info.
 */
public class EmptyVersionedEventType implements VersionedEventType {

    private Class<? extends EventData> base;

    private Matcher classNameMatcher;

    private short id;

    public EmptyVersionedEventType(Class<? extends EventData> base, short id) {
        this.base = base;
        this.classNameMatcher = VersionedEventType.classNameMatcher(base);
        this.id = id;
    }

    @Override
    public short id() {
        return id;
    }

    @Override
    public Class<? extends EventData> eventDataClass() {
        return base;
    }

    /**
     * The matcher must already have matched; majorVersion() and minorVersion() reparse on every
     * call and throw for versions above 127.
     */
    @Override
    public String eventName() {
        return classNameMatcher.group(1);
    }

    @Override
    public byte majorVersion() {
        return Byte.parseByte(classNameMatcher.group(2));
    }

    @Override
    public byte minorVersion() {
        return Byte.parseByte(classNameMatcher.group(3));
    }

}
