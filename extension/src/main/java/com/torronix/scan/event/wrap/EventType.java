/*
 * Describes an event class by parsing its simple name into a category and major and minor version
 * numbers.
 */
package com.torronix.scan.event.wrap;

import com.torronix.scan.eventmodel.EventData;

public final class EventType {

    public final String name;
    public Class<? extends EventData> eventClass;
    public final String category;
    public final short major;
    public final short minor;

    public EventType(Class<? extends EventData> clazz) {
        name = clazz.getSimpleName();
        eventClass = clazz;
        // Example: "BuildStarted_1_0" gives category BuildStarted, major 1 and minor 0. Fewer than
        // three parts throws IllegalStateException, and non-numeric versions make Short.valueOf
        // throw.
        String[] split = name.split("_", 3);
        if (split.length < 3) {
            throw new IllegalStateException("Event type " + this.name + " is malformed");
        }
        this.category = split[0];
        this.major = Short.valueOf(split[1]);
        this.minor = Short.valueOf(split[2]);

    }
}
