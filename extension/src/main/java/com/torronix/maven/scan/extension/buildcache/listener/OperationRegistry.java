/*
 * Keeps one registry per attachment context, created on first request around an id store from an
 * id allocator with the default hasher. Each operation key is wrapped in an entry bound to that
 * store.
 */
package com.torronix.maven.scan.extension.buildcache.listener;

import com.torronix.maven.scan.extension.internal.listener.system.AttachmentRegistry;
import com.torronix.scan.plugin.internal.hashing.IdAllocator;
import com.torronix.scan.plugin.internal.hashing.IdStore;
import com.torronix.scan.plugin.internal.hashing.IdentifiedObject;

final class OperationRegistry extends OperationStore<OperationRegistry.OperationEntry> {

    static OperationRegistry forContext(AttachmentRegistry context) {
        // findOrAttach returns the registry this context already holds, if any, so repeated calls
        // share one instance.
        return context.findOrAttach(OperationRegistry.class, () -> new OperationRegistry(IdAllocator.withDefaultHasher()));
    }

    private OperationRegistry(IdStore<OperationKey> store) {
        super(operationKey -> new OperationEntry(store, operationKey));
    }

    static final class OperationEntry extends IdentifiedObject<OperationKey> {
        private OperationEntry(IdStore<OperationKey> store, OperationKey object) {
            super(store, object);
        }
    }
}
