package com.torronix.ansi;

import com.torronix.scan.eventmodel.Nullable;

import java.util.List;

/**
 * A factory that creates a {@link T} from a string and optional style description.
 *
 * @param <T> the return type
 */
@FunctionalInterface
public interface LineFactory<T> {

    /**
     * Creates a {@link T} from the given string and optional style description.
     *
     * @param text the text
     * @param style the optional style description, may be null
     * @return the created object
     */
    T create(String text, @Nullable List<String> style);

}
