/*
 * Keeps the open archive pack operation for each mojo execution, as an object attached to the
 * listener context. Each entry is an IdentifiedObject over an OperationKey. All entries from one
 * store share the IdAllocator created with that store as their IdStore.
 */
package com.torronix.maven.scan.extension.buildcache.listener;

import com.torronix.maven.scan.extension.internal.listener.system.AttachmentRegistry;
import com.torronix.scan.plugin.internal.hashing.IdAllocator;
import com.torronix.scan.plugin.internal.hashing.IdStore;
import com.torronix.scan.plugin.internal.hashing.IdentifiedObject;

final class PackOperationStore extends OperationStore<PackOperationStore.PackOperation> {

    static PackOperationStore getInstance(AttachmentRegistry context) {
        return context.findOrAttach(PackOperationStore.class, () -> new PackOperationStore(IdAllocator.withDefaultHasher()));
    }

    /**
     * The constructor is private, so instances come only from getInstance.
     */
    private PackOperationStore(IdStore<OperationKey> store) {
        super(operationKey -> new PackOperation(store, operationKey));
    }

    static final class PackOperation extends IdentifiedObject<OperationKey> {

        private PackOperation(IdStore<OperationKey> store, OperationKey object) {
            super(store, object);
        }

    }

}
