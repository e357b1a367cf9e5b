/*
 * Keeps the open local cache load for each mojo execution, as an object attached to the listener
 * context through findOrAttach. Its entries are IdentifiedObjects over an OperationKey. Every
 * entry it creates gets the same IdAllocator, made together with the store, as its IdStore.
 */
package com.torronix.maven.scan.extension.buildcache.listener;

import com.torronix.maven.scan.extension.internal.listener.system.AttachmentRegistry;
import com.torronix.scan.plugin.internal.hashing.IdAllocator;
import com.torronix.scan.plugin.internal.hashing.IdStore;
import com.torronix.scan.plugin.internal.hashing.IdentifiedObject;

final class LocalLoadOperationStore extends OperationStore<LocalLoadOperationStore.LocalLoadOperation> {

    static LocalLoadOperationStore getInstance(AttachmentRegistry context) {
        return context.findOrAttach(LocalLoadOperationStore.class, () -> new LocalLoadOperationStore(IdAllocator.withDefaultHasher()));
    }

    /**
     * The constructor is private, so instances come only from getInstance.
     */
    private LocalLoadOperationStore(IdStore<OperationKey> store) {
        super(operationKey -> new LocalLoadOperation(store, operationKey));
    }

    static final class LocalLoadOperation extends IdentifiedObject<OperationKey> {
        private LocalLoadOperation(IdStore<OperationKey> store, OperationKey object) {
            super(store, object);
        }

    }

}
