/*
 * Pairs an object with its ID from an IdStore; the two-argument constructor allocates through
 * assignId, which throws if the object already has an ID, and release disposes that ID in the
 * store.
 */
package com.torronix.scan.plugin.internal.hashing;

public abstract class IdentifiedObject<T> {

    private final IdStore<T> store;
    private final T object;
    private final long id;

    public IdentifiedObject(IdStore<T> store, T object) {
        this(store, object, store.assignId(object));
    }

    public IdentifiedObject(IdStore<T> store, T object, long id) {
        this.store = store;
        this.object = object;
        this.id = id;
    }

    public T getObject() {
        return object;
    }

    public long getId() {
        return id;
    }

    public long release() {
        return store.disposeId(object);
    }

}
