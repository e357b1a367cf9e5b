/*
 * A per-build, mojo-execution-keyed store of entries with no fields of their own. fromBuildContext
 * lazily creates the single instance, and fromSessionContext can only fetch it.
 */
package com.torronix.maven.scan.extension.internal.capture.cache;

import com.torronix.scan.plugin.internal.operation.context.BuildContext;
import com.torronix.scan.plugin.internal.operation.context.SessionContext;
import com.torronix.scan.plugin.internal.store.Store;
import com.torronix.scan.plugin.internal.store.StoreEntry;
import com.torronix.scan.plugin.internal.store.StoreFactory;

final class ProjectStore extends MojoKeyedStore<ProjectStore.ProjectStoreEntry> {

    static ProjectStore fromBuildContext(BuildContext context) {
        // The factory lambda in the constructor captures this one Store, so every
        // ProjectStoreEntry of the instance is bound to it.
        return context.getOrCreate(ProjectStore.class, () -> new ProjectStore(StoreFactory.create()
        ));
    }

    static ProjectStore fromSessionContext(SessionContext context) {
        return context.get(ProjectStore.class);
    }

    static final class ProjectStoreEntry extends StoreEntry<OperationKey> {

        private ProjectStoreEntry(Store<OperationKey> store, OperationKey object) {
            super(store, object);
        }

    }

    private ProjectStore(Store<OperationKey> store) {
        super(operationKey -> new ProjectStoreEntry(store, operationKey));
    }
}
