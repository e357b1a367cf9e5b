/*
 * Keeps, per mojo execution, an entry with an optional FailureInfo for the current build.
 * fromBuildContext creates the shared instance on first use. The failure and session context
 * accessors only fetch that same instance and never create one.
 */
package com.torronix.maven.scan.extension.internal.capture.cache;

import com.torronix.enterprise.agent.capture.data.FailureInfo;
import com.torronix.nullability.Nullable;
import com.torronix.scan.plugin.internal.operation.context.BuildContext;
import com.torronix.scan.plugin.internal.operation.context.FailureContext;
import com.torronix.scan.plugin.internal.operation.context.SessionContext;
import com.torronix.scan.plugin.internal.store.Store;
import com.torronix.scan.plugin.internal.store.StoreEntry;
import com.torronix.scan.plugin.internal.store.StoreFactory;

final class FailureStore extends MojoKeyedStore<FailureStore.FailureStoreEntry> {

    static FailureStore fromBuildContext(BuildContext context) {
        // One Store is created per FailureStore and shared by every entry the factory lambda
        // makes.
        return context.getOrCreate(FailureStore.class, () -> new FailureStore(StoreFactory.create()));
    }

    static FailureStore fromFailureContext(FailureContext context) {
        return context.get(FailureStore.class);
    }

    static FailureStore fromSessionContext(SessionContext context) {
        return context.get(FailureStore.class);
    }

    static final class FailureStoreEntry extends StoreEntry<OperationKey> {
        /**
         * Null until a caller fills it in after store() has created the entry.
         */
        @Nullable
        FailureInfo failureInfo;

        private FailureStoreEntry(Store<OperationKey> store, OperationKey object) {
            super(store, object);
        }

    }

    private FailureStore(Store<OperationKey> store) {
        super(operationKey -> new FailureStoreEntry(store, operationKey));
    }
}
