/*
 * Mojo-execution-keyed store of field-less entries for the current build. It is created lazily
 * through fromBuildContext. fromSessionContext, public here, only returns the existing instance.
 */
package com.torronix.maven.scan.extension.internal.capture.cache;

import com.torronix.scan.plugin.internal.operation.context.BuildContext;
import com.torronix.scan.plugin.internal.operation.context.SessionContext;
import com.torronix.scan.plugin.internal.store.Store;
import com.torronix.scan.plugin.internal.store.StoreEntry;
import com.torronix.scan.plugin.internal.store.StoreFactory;

final class ReportStore extends MojoKeyedStore<ReportStore.ReportStoreEntry> {

    static ReportStore fromBuildContext(BuildContext context) {
        // The Store created here is shared by all entries the instance's factory builds.
        return context.getOrCreate(ReportStore.class, () -> new ReportStore(StoreFactory.create()));
    }

    public static ReportStore fromSessionContext(SessionContext ctx) {
        return ctx.get(ReportStore.class);
    }

    static final class ReportStoreEntry extends StoreEntry<OperationKey> {

        private ReportStoreEntry(Store<OperationKey> store, OperationKey object) {
            super(store, object);
        }

    }

    private ReportStore(Store<OperationKey> store) {
        super(operationKey -> new ReportStoreEntry(store, operationKey));
    }
}
