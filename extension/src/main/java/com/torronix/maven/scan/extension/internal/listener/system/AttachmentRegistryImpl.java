/*
 * Stores at most one attachment per class key, in an identity map created lazily on the first
 * attach. Attaching a second value under the same key, or a null value, throws instead of
 * replacing. find returns null when nothing is stored, and require turns that absence into an
 * exception.
 */
package com.torronix.maven.scan.extension.internal.listener.system;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Holds, and provides access, to user-defined attachments.
 */
public final class AttachmentRegistryImpl implements AttachmentRegistry {

    private Map<Class<?>, Object> attachments;

    @SuppressWarnings("unchecked")
    @Override
    public <T> T attach(T t) {
        // Keys by the runtime class, so an ArrayList attached this way is found under
        // ArrayList.class but not under List.class.
        final Class<T> type = (Class<T>) t.getClass();
        return this.attach(type, t);
    }

    @Override
    public <T> T attach(Class<T> attachment, T value) {
        if (value == null) {
            throw new IllegalArgumentException("Value cannot be null.");
        }
        if (attachments == null) {
            attachments = new IdentityHashMap<>();
        }
        // putIfAbsent keeps the first value, so a stored attachment is never overwritten.
        final Object existing = attachments.putIfAbsent(attachment, value);
        if (existing != null) {
            throw new IllegalStateException(String.format("Attachment exists for '%s'.", attachment.getName()));
        }
        return value;
    }

    @Override
    public <T> T find(Class<T> attachment) {
        if (attachments != null) {
            final Object value = attachments.get(attachment);
            if (value != null) {
                return attachment.cast(value);
            }
        }
        return null;
    }

    @Override
    public <T> T require(Class<T> attachment) {
        T value = find(attachment);
        if (value == null) {
            throw new IllegalStateException(String.format("Expected attachment of type '%s' but did not find it.", attachment.getName()));
        }
        return value;
    }
}
