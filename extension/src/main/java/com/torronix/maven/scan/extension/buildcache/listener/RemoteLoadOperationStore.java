/*
 * Keeps the open remote cache load for each mojo execution, as an object attached to the listener
 * context. Entries are IdentifiedObjects over an OperationKey. This store's own IdAllocator,
 * shared by all of its entries, is kept apart from the local load store's allocator.
 */
package com.torronix.maven.scan.extension.buildcache.listener;

import com.torronix.maven.scan.extension.internal.listener.system.AttachmentRegistry;
import com.torronix.scan.plugin.internal.hashing.IdAllocator;
import com.torronix.scan.plugin.internal.hashing.IdStore;
import com.torronix.scan.plugin.internal.hashing.IdentifiedObject;

final class RemoteLoadOperationStore extends OperationStore<RemoteLoadOperationStore.RemoteLoadOperation> {

    static RemoteLoadOperationStore getInstance(AttachmentRegistry context) {
        return context.findOrAttach(RemoteLoadOperationStore.class, () -> new RemoteLoadOperationStore(IdAllocator.withDefaultHasher()));
    }

    /**
     * The constructor is private, so instances come only from getInstance.
     */
    private RemoteLoadOperationStore(IdStore<OperationKey> store) {
        super(operationKey -> new RemoteLoadOperation(store, operationKey));
    }

    static final class RemoteLoadOperation extends IdentifiedObject<OperationKey> {

        private RemoteLoadOperation(IdStore<OperationKey> store, OperationKey object) {
            super(store, object);
        }

    }

}
