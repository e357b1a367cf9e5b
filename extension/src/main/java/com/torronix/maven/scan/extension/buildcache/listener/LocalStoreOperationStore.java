/*
 * Keeps the open local cache store for each mojo execution, as an object attached to the listener
 * context. Each entry wraps an OperationKey as an IdentifiedObject. Every entry made by one store
 * instance shares the IdAllocator created alongside that store.
 */
package com.torronix.maven.scan.extension.buildcache.listener;

import com.torronix.maven.scan.extension.internal.listener.system.AttachmentRegistry;
import com.torronix.scan.plugin.internal.hashing.IdAllocator;
import com.torronix.scan.plugin.internal.hashing.IdStore;
import com.torronix.scan.plugin.internal.hashing.IdentifiedObject;

final class LocalStoreOperationStore extends OperationStore<LocalStoreOperationStore.LocalStoreOperation> {

    static LocalStoreOperationStore getInstance(AttachmentRegistry context) {
        return context.findOrAttach(LocalStoreOperationStore.class, () -> new LocalStoreOperationStore(IdAllocator.withDefaultHasher()));
    }

    /**
     * The constructor is private, so instances come only from getInstance.
     */
    private LocalStoreOperationStore(IdStore<OperationKey> store) {
        super(operationKey -> new LocalStoreOperation(store, operationKey));
    }

    static final class LocalStoreOperation extends IdentifiedObject<OperationKey> {
        private LocalStoreOperation(IdStore<OperationKey> store, OperationKey object) {
            super(store, object);
        }
    }

}
