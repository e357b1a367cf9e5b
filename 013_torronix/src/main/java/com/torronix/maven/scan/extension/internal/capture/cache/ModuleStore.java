/*
 * A per-build, mojo-execution-keyed store whose entries hold nothing beyond what StoreEntry
 * provides. fromBuildContext creates it on first use, and fromSessionContext only retrieves it.
 */
package com.torronix.maven.scan.extension.internal.capture.cache;

import com.torronix.scan.plugin.internal.operation.context.BuildContext;
import com.torronix.scan.plugin.internal.operation.context.SessionContext;
import com.torronix.scan.plugin.internal.store.Store;
import com.torronix.scan.plugin.internal.store.StoreEntry;
import com.torronix.scan.plugin.internal.store.StoreFactory;

final class ModuleStore extends MojoKeyedStore<ModuleStore.ModuleStoreEntry> {

    static ModuleStore fromBuildContext(BuildContext context) {
        // The single Store made here is shared by every ModuleStoreEntry this instance creates.
        return context.getOrCreate(ModuleStore.class, () -> new ModuleStore(StoreFactory.create()));
    }

    static ModuleStore fromSessionContext(SessionContext context) {
        return context.get(ModuleStore.class);
    }

    static final class ModuleStoreEntry extends StoreEntry<OperationKey> {

        private ModuleStoreEntry(Store<OperationKey> store, OperationKey object) {
            super(store, object);
        }

    }

    private ModuleStore(Store<OperationKey> store) {
        super(operationKey -> new ModuleStoreEntry(store, operationKey));
    }
}
