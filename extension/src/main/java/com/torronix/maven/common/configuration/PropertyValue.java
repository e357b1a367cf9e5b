/*
 * Pairs a resolved value, which may be null, with the Source that supplied it; instances are
 * created only through Source.wrap.
 */
package com.torronix.maven.common.configuration;

import com.torronix.scan.eventmodel.Nullable;

public class PropertyValue<T> {

    public final @Nullable T value;
    public final Source source;

    private PropertyValue(@Nullable T value, Source source) {
        this.value = value;
        this.source = source;
    }

    public enum Source {
        /**
         * Declaration order is the precedence order that ConfigurationProperty's EnumMap iterates
         * in, so reordering these constants changes which source wins.
         */
        SYSTEM_PROPERTY,
        PROGRAMMATIC,
        XML,
        CONVENTION;

        <T> PropertyValue<T> wrap(@Nullable T value) {
            return new PropertyValue<>(value, this);
        }
    }

}
