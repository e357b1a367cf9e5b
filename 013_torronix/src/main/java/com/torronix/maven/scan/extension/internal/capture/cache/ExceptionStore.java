/*
 * A per-build store, keyed by mojo execution, of entries that each carry an optional
 * ExceptionInfo. Only fromBuildContext creates the instance, lazily on its first call.
 * fromFailureContext and fromSessionContext look up an existing instance and never create one.
 * Each entry is tied to the single Store made when the instance is created.
 */
package com.torronix.maven.scan.extension.internal.capture.cache;

import com.torronix.enterprise.agent.capture.data.ExceptionInfo;
import com.torronix.nullability.Nullable;
import com.torronix.scan.plugin.internal.operation.context.BuildContext;
import com.torronix.scan.plugin.internal.operation.context.FailureContext;
import com.torronix.scan.plugin.internal.operation.context.SessionContext;
import com.torronix.scan.plugin.internal.store.Store;
import com.torronix.scan.plugin.internal.store.StoreEntry;
import com.torronix.scan.plugin.internal.store.StoreFactory;

final class ExceptionStore extends MojoKeyedStore<ExceptionStore.ExceptionStoreEntry> {

    static ExceptionStore fromBuildContext(BuildContext context) {
        // The Store from StoreFactory.create() is captured by the constructor's factory lambda, so
        // all entries of this instance share it.
        return context.getOrCreate(ExceptionStore.class, () -> new ExceptionStore(StoreFactory.create()));
    }

    static ExceptionStore fromFailureContext(FailureContext context) {
        return context.get(ExceptionStore.class);
    }

    static ExceptionStore fromSessionContext(SessionContext context) {
        return context.get(ExceptionStore.class);
    }

    static final class ExceptionStoreEntry extends StoreEntry<OperationKey> {
        /**
         * Starts null when store() creates the entry; callers set it afterwards.
         */
        @Nullable
        ExceptionInfo exceptionInfo;

        private ExceptionStoreEntry(Store<OperationKey> store, OperationKey object) {
            super(store, object);
        }

    }

    private ExceptionStore(Store<OperationKey> store) {
        super(operationKey -> new ExceptionStoreEntry(store, operationKey));
    }
}
