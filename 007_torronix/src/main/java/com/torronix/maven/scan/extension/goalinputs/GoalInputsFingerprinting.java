/*
 * Hooks into mojo fingerprinting to emit a started event and, on finish, dictionary events plus
 * one finished event per goal execution. A single FingerprintingContext serves both listeners and
 * keeps one IdStore per key type. Repeated implementation fingerprints, name lists, value lists,
 * roots and file properties therefore produce an event only the first time and are referenced by
 * id afterwards. Mojo executions that cannot be resolved to a goal execution produce no events.
 * The capture setting must already be in the listener context when the first goal finishes.
 */
package com.torronix.maven.scan.extension.goalinputs;

import com.torronix.maven.common.internal.goal.fingerprint.FingerprintDescriptor;
import com.torronix.maven.common.internal.goal.fingerprint.FingerprintResult;
import com.torronix.maven.scan.extension.internal.capture.event.EventListenerContext;
import com.torronix.maven.scan.extension.internal.capture.event.MojoEventRegistry;
import com.torronix.maven.scan.extension.internal.capture.fileref.FileRefFactory;
import com.torronix.maven.scan.extension.internal.capture.mojo.MojoExecution;
import com.torronix.maven.scan.extension.internal.capture.mojo.MojoExecutionId;
import com.torronix.maven.scan.extension.internal.capture.mojo.MojoExecutionIdFactory;
import com.torronix.maven.scan.extension.internal.capture.mojo.MojoExecutionIdStore;
import com.torronix.scan.eventmodel.MvnGoalInputsFileFingerprintSetting_1_0;
import com.torronix.scan.eventmodel.MvnGoalInputsFilePropertyRoot_1_0;
import com.torronix.scan.eventmodel.MvnGoalInputsFileProperty_1_0;
import com.torronix.scan.eventmodel.MvnGoalInputsFingerprintingFinished_1_1;
import com.torronix.scan.eventmodel.MvnGoalInputsFingerprintingStarted_1_0;
import com.torronix.scan.eventmodel.MvnGoalInputsImplementation_1_0;
import com.torronix.scan.eventmodel.MvnGoalInputsPropertyNames_1_0;
import com.torronix.scan.eventmodel.MvnGoalInputsValueProperties_1_0;
import com.torronix.scan.plugin.internal.CollectionUtils;
import com.torronix.scan.plugin.internal.event.EventSink;
import com.torronix.scan.plugin.internal.event.time.Timestamp;
import com.torronix.scan.plugin.internal.ids.IdStore;
import com.torronix.scan.plugin.internal.ids.IdStores;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class GoalInputsFingerprinting {

    public static void register(final EventSink eventSink, final EventListenerContext eventListenerContext, MojoEventRegistry registry, MojoExecutionIdStore mojoExecutionIdStore) {
        // Each event listener registered by this method uses the same instance of this context object
        final FingerprintingContext goalInputsFingerprintingContext = new FingerprintingContext(eventSink, eventListenerContext);
        registry.on(FingerprintDescriptor.class)
            .onStart((descriptor, timestamp, ctx) -> {
                // Emit an event that signifies the onset of goal input fingerprinting.
                MojoExecutionId mojoExecutionId = MojoExecutionId.of(descriptor.getMojoExecution());
                // Maps the mojo execution to the goal execution id used in events. An unknown
                // execution ends the handler without emitting anything.
                MojoExecution mojoExecutionIdRef = MojoExecutionIdFactory.forContext(ctx, mojoExecutionIdStore).find(mojoExecutionId);
                if (mojoExecutionIdRef == null) {
                    return;
                }
                long goalExecutionId = mojoExecutionIdRef.getGoalExecutionId();
                eventSink.emit(timestamp, new MvnGoalInputsFingerprintingStarted_1_0(goalExecutionId));
            })
            .onFinish((descriptor, result, failure, timestamp, ctx) -> {
                // Construct a data object that captures all that is required to construct the
                // MvnGoalInputsFingerprintingFinished event and the supporting dictionary events in the EventSink.
                MojoExecutionId mojoExecutionId = MojoExecutionId.of(descriptor.getMojoExecution());
                // Looked up again on finish, so the start and finish handlers each skip an unknown
                // execution on their own.
                MojoExecution mojoExecutionIdRef = MojoExecutionIdFactory.forContext(ctx, mojoExecutionIdStore).find(mojoExecutionId);
                if (mojoExecutionIdRef == null) {
                    return;
                }
                long goalExecutionId = mojoExecutionIdRef.getGoalExecutionId();
                goalInputsFingerprintingContext.recordGoalExecution(new GoalExecutionData(goalExecutionId, timestamp, result));
            });
    }

    /**
     * Captures all data required to construct the {@link MvnGoalInputsFingerprintingFinished_1_1} event.
     */
    private static final class GoalExecutionData {
        private final Long goalExecutionId;
        private final Timestamps timestamps;

        private final FingerprintResult result;

        private GoalExecutionData(Long goalExecutionId, final Timestamp timestamp, FingerprintResult result) {
            this.goalExecutionId = goalExecutionId;

            this.timestamps = new Timestamps(timestamp);
            this.result = result;
        }

        /**
         * Derives four chained timestamps from the base with next(). The implementation, property
         * names, value list and file properties use base through third, and the setting and
         * finished events share fourth.
         */
        private static final class Timestamps {
            final Timestamp baseTimestamp;
            final Timestamp firstTimestamp;
            final Timestamp secondTimestamp;
            final Timestamp thirdTimestamp;
            final Timestamp fourthTimestamp;

            private Timestamps(Timestamp baseTimestamp) {
                this.baseTimestamp = baseTimestamp;
                this.firstTimestamp = baseTimestamp.next();
                this.secondTimestamp = firstTimestamp.next();
                this.thirdTimestamp = secondTimestamp.next();
                this.fourthTimestamp = thirdTimestamp.next();
            }
        }
    }

    private static final class FingerprintingContext {
        /**
         * Each store returns an id for a key and reports through Lookup.isNew whether this context
         * has seen an equal key before.
         */
        private final IdStore<ImplementationFingerprint> implementationCache = IdStores.create();
        private final IdStore<PropertyNames> propertyNamesCache = IdStores.create();
        private final IdStore<ValueListFingerprint> valueCache = IdStores.create();
        private final IdStore<FilePropertyKey> filePropertyCache = IdStores.create();
        private final IdStore<FilePropertyRoot> fileRootCache = IdStores.create();

        private final EventSink eventSink;
        private final EventListenerContext eventListenerContext;
        /**
         * Flipped on the first recorded goal, so the file fingerprint setting event is emitted at
         * most once per context, carrying that first goal's capture value.
         */
        private AtomicBoolean fileFingerprintingSettingSent = new AtomicBoolean();

        private FingerprintingContext(EventSink eventSink, EventListenerContext eventListenerContext) {
            this.eventSink = eventSink;
            this.eventListenerContext = eventListenerContext;
        }

        /**
         * Records an implementation fingerprint.
         */
        private long recordImplementation(Timestamp timestamp, FingerprintResult result) {
            ImplementationFingerprint implementation = new ImplementationFingerprint(result.getImplementationFingerprint());
            // Only a new key emits the implementation event, and a repeated fingerprint just
            // returns the stored id.
            IdStore.Lookup lookup = implementationCache.idFor(implementation);
            long id = lookup.id;

            if (lookup.isNew) {
                eventSink.emit(timestamp, new MvnGoalInputsImplementation_1_0(id, implementation.fingerprint));
            }
            return id;
        }

        /**
         * Records the property names associated with a goals execution.
         */
        private long recordPropertyNames(Timestamp timestamp, FingerprintResult result, List<String> inputFilePropertyNames) {
            // Value property names come from the keys of the value fingerprint map and file
            // property names from the visitor's sorted map. Additional names are copied into a
            // fresh list.
            PropertyNames propertyNames = new PropertyNames(CollectionUtils.keyList(result.getValueFingerprints()), inputFilePropertyNames, new ArrayList<>(result.getAdditionalPropertyNames()));
            IdStore.Lookup lookup = propertyNamesCache.idFor(propertyNames);
            long id = lookup.id;
            if (lookup.isNew) {
                eventSink.emit(timestamp, new MvnGoalInputsPropertyNames_1_0(id, propertyNames.valuePropertyNames, propertyNames.fileInputPropertyNames, propertyNames.additionalPropertyNames));
            }
            return id;
        }

        /**
         * Records a list of value property hashes as part of a goal input fingerprinting.
         */
        private long recordValueProperties(Timestamp timestamp, List<byte[]> values) {
            // The wrapper makes equal byte content, not array identity, decide whether an id is
            // reused.
            IdStore.Lookup lookup = valueCache.idFor(new ValueListFingerprint(values));
            long id = lookup.id;
            if (lookup.isNew) {
                eventSink.emit(timestamp, new MvnGoalInputsValueProperties_1_0(id, values));
            }
            return id;
        }

        /**
         * Records a list of {@link FileProperty} properties as part of a goal input fingerprinting.
         */
        private List<Long> recordFileProperties(Timestamp timestamp, List<FileProperty> values) {
            // No file properties yields an empty id list and no events.
            if (values.isEmpty()) {
                return Collections.emptyList();
            }

            List<Long> ids = new ArrayList<>(values.size());

            for (FileProperty property : values) {
                List<Long> rootIds = new ArrayList<>(property.roots.size());
                // Each root is resolved to an id first, so a new root's event is emitted before
                // the property event that lists its id.
                for (FilePropertyRoot root : property.roots) {
                    IdStore.Lookup lookup = fileRootCache.idFor(root);
                    long id = lookup.id;
                    rootIds.add(id);

                    if (lookup.isNew) {
                        eventSink.emit(timestamp, new MvnGoalInputsFilePropertyRoot_1_0(id, root.root, root.rootHash, root.children));
                    }
                }

                // The key includes the root ids, so two properties with the same hash and
                // normalization but different roots get separate ids.
                FilePropertyKey normalized = new FilePropertyKey(property.hash, property.normalization, rootIds, property.roots);
                IdStore.Lookup lookup = filePropertyCache.idFor(normalized);
                // Ids are collected in input order, which is the visitor's property-name order.
                ids.add(lookup.id);

                if (lookup.isNew) {
                    eventSink.emit(timestamp, new MvnGoalInputsFileProperty_1_0(
                        lookup.id,
                        property.normalization,
                        property.hash,
                        rootIds
                    ));
                }
            }

            return ids;
        }

        /**
         * Emits everything for one finished goal in a fixed order: visit the result, record the
         * implementation, names, values and file properties, emit the setting once, then emit the
         * finished event.
         */
        private void recordGoalExecution(GoalExecutionData goalExecutionResult) {
            // Check session level setting that determines whether goal input files should be captured
            final boolean captureGoalInputFiles = eventListenerContext.get(CaptureGoalInputFilesRegistrar.CaptureGoalInputFilesSetting.class).getCaptureGoalInputFiles();

            // The session setting decides whether the visitor records roots and children, or only
            // each property's fingerprint and strategy.
            FilePropertyVisitor visitor = new FilePropertyVisitor(eventListenerContext.get(FileRefFactory.class), captureGoalInputFiles);
            // Must run before the records below, since both the file property names and their
            // values come from the visitor's map.
            goalExecutionResult.result.visit(visitor);
            Map<String, FileProperty> inputFileProperties = visitor.fileProperties;

            long implementationId = recordImplementation(goalExecutionResult.timestamps.baseTimestamp, goalExecutionResult.result);
            long propertyNamesId = recordPropertyNames(goalExecutionResult.timestamps.firstTimestamp, goalExecutionResult.result, CollectionUtils.keyList(inputFileProperties));
            long valueInputsId = recordValueProperties(goalExecutionResult.timestamps.secondTimestamp, CollectionUtils.valueList(goalExecutionResult.result.getValueFingerprints()));
            // Values are taken from the same maps whose keys were recorded as names above.
            List<Long> fileInputsIds = recordFileProperties(goalExecutionResult.timestamps.thirdTimestamp, CollectionUtils.valueList(inputFileProperties));

            // compareAndSet lets only one caller emit the setting, even if goals finish on several
            // threads.
            if (fileFingerprintingSettingSent.compareAndSet(false, true)) {
                eventSink.emit(goalExecutionResult.timestamps.fourthTimestamp, new MvnGoalInputsFileFingerprintSetting_1_0(captureGoalInputFiles));
            }

            // Carries the ids gathered above, and is emitted after the dictionary events that
            // introduce them.
            eventSink.emit(goalExecutionResult.timestamps.fourthTimestamp, new MvnGoalInputsFingerprintingFinished_1_1(
                goalExecutionResult.goalExecutionId,
                goalExecutionResult.result.getFingerprint(),
                implementationId,
                propertyNamesId,
                valueInputsId,
                fileInputsIds
            ));
        }
    }
}
