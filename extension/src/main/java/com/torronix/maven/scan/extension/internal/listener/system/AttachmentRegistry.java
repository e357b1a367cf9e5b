package com.torronix.maven.scan.extension.internal.listener.system;

import com.torronix.scan.eventmodel.Nullable;

import java.util.function.Supplier;

/**
 * Holds, and provides access, to user-defined attachments.
 */
public interface AttachmentRegistry {

    /**
     * Find/Locate an attachment
     *
     * @param attachment attachment type to find/locate
     * @return the attachment corresponding to the type
     */
    @Nullable
    <T> T find(Class<T> attachment);

    /**
     * Find/Locate a required attachment
     *
     * @param attachment attachment type to require/locate
     * @return the attachment corresponding to the type
     */
    <T> T require(Class<T> attachment);

    /**
     * Attach an object
     */
    <T> T attach(T attachment);

    /**
     * Attach an object with a given type
     */
    <T> T attach(Class<T> type, T attachment);

    /**
     * The supplier runs only when nothing is attached under the given type. The new value is
     * stored under that type, not under its runtime class.
     */
    default <T> T findOrAttach(Class<T> type, Supplier<T> defaultSupplier) {
        final T existing = find(type);
        return existing != null
            ? existing
            : attach(type, defaultSupplier.get());
    }
}
