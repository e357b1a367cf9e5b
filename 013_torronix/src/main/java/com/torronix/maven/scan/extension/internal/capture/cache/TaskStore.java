/*
 * Per-build store mapping mojo execution IDs to entries that add nothing to StoreEntry. Only
 * fromBuildContext creates it, and only on first use; fromSessionContext just looks it up.
 */
package com.torronix.maven.scan.extension.internal.capture.cache;

import com.torronix.scan.plugin.internal.operation.context.BuildContext;
import com.torronix.scan.plugin.internal.operation.context.SessionContext;
import com.torronix.scan.plugin.internal.store.Store;
import com.torronix.scan.plugin.internal.store.StoreEntry;
import com.torronix.scan.plugin.internal.store.StoreFactory;

final class TaskStore extends MojoKeyedStore<TaskStore.TaskStoreEntry> {

    static TaskStore fromBuildContext(BuildContext context) {
        // Every TaskStoreEntry of this instance is bound to the single Store created here.
        return context.getOrCreate(TaskStore.class, () -> new TaskStore(StoreFactory.create()));
    }

    static TaskStore fromSessionContext(SessionContext context) {
        return context.get(TaskStore.class);
    }

    static final class TaskStoreEntry extends StoreEntry<OperationKey> {
        private TaskStoreEntry(Store<OperationKey> store, OperationKey object) {
            super(store, object);
        }
    }

    private TaskStore(Store<OperationKey> store) {
        super(operationKey -> new TaskStoreEntry(store, operationKey));
    }
}
