/*
 * Keeps the open remote cache store operation for each mojo execution, as an object attached to
 * the listener context. Entries are IdentifiedObjects over an OperationKey. Each entry receives
 * the IdAllocator created with this store, which is separate from the local store operation
 * store's allocator.
 */
package com.torronix.maven.scan.extension.buildcache.listener;

import com.torronix.maven.scan.extension.internal.listener.system.AttachmentRegistry;
import com.torronix.scan.plugin.internal.hashing.IdAllocator;
import com.torronix.scan.plugin.internal.hashing.IdStore;
import com.torronix.scan.plugin.internal.hashing.IdentifiedObject;

final class RemoteStoreOperationStore extends OperationStore<RemoteStoreOperationStore.RemoteStoreOperation> {

    static RemoteStoreOperationStore getInstance(AttachmentRegistry context) {
        return context.findOrAttach(RemoteStoreOperationStore.class, () -> new RemoteStoreOperationStore(IdAllocator.withDefaultHasher()));
    }

    /**
     * The constructor is private, so instances come only from getInstance.
     */
    private RemoteStoreOperationStore(IdStore<OperationKey> store) {
        super(operationKey -> new RemoteStoreOperation(store, operationKey));
    }

    static final class RemoteStoreOperation extends IdentifiedObject<OperationKey> {

        private RemoteStoreOperation(IdStore<OperationKey> store, OperationKey object) {
            super(store, object);
        }

    }

}
