/*
 * Turns build cache fingerprint operations into goal-input events. register adds two listeners to
 * the fingerprint operation: the start records a started event for the goal execution id, and the
 * finish passes the result to one shared FingerprintingContext. The context splits each result
 * into implementation, property names, value inputs and file inputs, and gets an id for each part
 * from a separate IdStore. It records a definition event only for newly assigned ids, then records
 * a finished event that refers to those ids. Stores and the setting flag last as long as the
 * context.
 */
package com.torronix.maven.scan.extension.goalinputs.fingerprint;

import com.torronix.maven.common.buildcache.spi.FingerprintOperation;
import com.torronix.maven.common.buildcache.spi.FingerprintResult;
import com.torronix.maven.scan.extension.internal.configuration.AggregateBuildScanConfiguration;
import com.torronix.maven.scan.extension.fileref.FileRefFactory;
import com.torronix.maven.scan.extension.internal.listener.system.AttachmentRegistry;
import com.torronix.maven.scan.extension.internal.listener.system.CacheOperationListenerRegistry;
import com.torronix.maven.scan.extension.mojoexecution.MojoExecutionId;
import com.torronix.maven.scan.extension.mojoexecution.MojoExecutionIdHolder;
import com.torronix.maven.scan.extension.mojoexecution.MojoExecutionIdRef;
import com.torronix.maven.scan.extension.mojoexecution.MojoExecutionRefRegistry;
import com.torronix.scan.eventmodel.MvnGoalInputsFileFingerprintSetting_1_0;
import com.torronix.scan.eventmodel.MvnGoalInputsFilePropertyRoot_1_0;
import com.torronix.scan.eventmodel.MvnGoalInputsFileProperty_1_0;
import com.torronix.scan.eventmodel.MvnGoalInputsFingerprintingFinished_1_1;
import com.torronix.scan.eventmodel.MvnGoalInputsFingerprintingStarted_1_0;
import com.torronix.scan.eventmodel.MvnGoalInputsImplementation_1_0;
import com.torronix.scan.eventmodel.MvnGoalInputsPropertyNames_1_0;
import com.torronix.scan.eventmodel.MvnGoalInputsValueProperties_1_0;
import com.torronix.scan.plugin.internal.IoUtils;
import com.torronix.scan.plugin.internal.events.EventSink;
import com.torronix.scan.plugin.internal.timestamp.EventTimestamp;
import com.torronix.scan.plugin.internal.hashing.IdAllocator;
import com.torronix.scan.plugin.internal.hashing.IdStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class GoalInputsFingerprinting {

    public static void register(EventSink eventSink, AttachmentRegistry eventListenerContext, CacheOperationListenerRegistry registry, MojoExecutionIdHolder mojoExecutionIdStore, AggregateBuildScanConfiguration aggregateBuildScanConfiguration) {
        // There is one context per registration, so its stores remove repeats across every goal
        // execution these listeners report.
        FingerprintingContext goalInputsFingerprintingContext = new FingerprintingContext(eventSink, eventListenerContext, aggregateBuildScanConfiguration);

        registry.register(FingerprintOperation.class)
                .withStartedListener((descriptor, timestamp, ctx) -> {
                    // Both listeners find the numeric goal execution id the same way, through the
                    // registry and the shared id holder.
                    MojoExecutionId mojoExecutionId = MojoExecutionId.fromGoalExecution(descriptor.getGoalExecution());
                    MojoExecutionIdRef mojoExecutionIdRef = MojoExecutionRefRegistry.of(ctx, mojoExecutionIdStore).find(mojoExecutionId);
                    long goalExecutionId = mojoExecutionIdRef.getId();
                    eventSink.record(timestamp, new MvnGoalInputsFingerprintingStarted_1_0(goalExecutionId));
                })
                .withFinishedListener((descriptor, result, failure, timestamp, ctx) -> {
                    MojoExecutionId mojoExecutionId = MojoExecutionId.fromGoalExecution(descriptor.getGoalExecution());
                    MojoExecutionIdRef mojoExecutionIdRef = MojoExecutionRefRegistry.of(ctx, mojoExecutionIdStore).find(mojoExecutionId);
                    long goalExecutionId = mojoExecutionIdRef.getId();
                    // The finish timestamp becomes the base for every event derived from this
                    // result.
                    goalInputsFingerprintingContext.recordGoalExecution(new GoalExecution(goalExecutionId, timestamp, result));
                });

    }

    /**
     * Bundles the execution id, derived timestamps and fingerprint result for recordGoalExecution.
     */
    private final static class GoalExecution {
        private final Long goalExecutionId;
        private final GoalTimestamps timestamps;
        private final FingerprintResult result;

        private GoalExecution(Long goalExecutionId, EventTimestamp timestamp, FingerprintResult result) {
            this.goalExecutionId = goalExecutionId;
            this.timestamps = new GoalTimestamps(timestamp);
            this.result = result;
        }

        // One ordered timestamp per event emitted for a finished fingerprinting
        private static final class GoalTimestamps {
            final EventTimestamp startTimestamp;
            final EventTimestamp propertyNamesTimestamp;
            final EventTimestamp valueInputsTimestamp;
            final EventTimestamp fileInputsTimestamp;
            final EventTimestamp finishedTimestamp;

            /**
             * Each timestamp is taken with withNextOrdinal from the same base, in the order the
             * events are recorded: start for the implementation, then property names, value
             * inputs, file inputs and finished.
             */
            private GoalTimestamps(EventTimestamp baseTimestamp) {
                this.startTimestamp = baseTimestamp;
                this.propertyNamesTimestamp = baseTimestamp.withNextOrdinal();
                this.valueInputsTimestamp = baseTimestamp.withNextOrdinal();
                this.fileInputsTimestamp = baseTimestamp.withNextOrdinal();
                this.finishedTimestamp = baseTimestamp.withNextOrdinal();
            }
        }
    }

    private final static class FingerprintingContext {

        /**
         * There is one store per kind of definition. The equals, hashCode and hashInto of the
         * value classes decide which values count as repeats.
         */
        private final IdStore<Implementation> implementations = IdAllocator.withDefaultHasher();
        private final IdStore<PropertyNames> propertyNames = IdAllocator.withDefaultHasher();
        private final IdStore<ValueHashes> valueProperties = IdAllocator.withDefaultHasher();
        private final IdStore<FileProperty> fileProperties = IdAllocator.withDefaultHasher();
        private final IdStore<FilePropertyRoot> fileRoots = IdAllocator.withDefaultHasher();

        private final EventSink eventSink;
        private final AttachmentRegistry eventListenerContext;
        private final AggregateBuildScanConfiguration aggregateBuildScanConfiguration;
        /**
         * compareAndSet lets only one caller switch the flag on, even if several goals finish at
         * the same time.
         */
        private AtomicBoolean settingWritten = new AtomicBoolean();

        private FingerprintingContext(EventSink eventSink, AttachmentRegistry eventListenerContext, AggregateBuildScanConfiguration aggregateBuildScanConfiguration) {
            this.eventSink = eventSink;
            this.eventListenerContext = eventListenerContext;
            this.aggregateBuildScanConfiguration = aggregateBuildScanConfiguration;
        }

        private long implementationId(EventTimestamp timestamp, FingerprintResult result) {
            // The definition event is recorded only when lookup.assigned is set, so a later equal
            // fingerprint hash just reuses the returned id without a second event.
            Implementation implementation = new Implementation(result.getFingerprintHash());
            IdStore.IdAssignment lookup = implementations.assignIdTracked(implementation);
            long id = lookup.id;
            if (lookup.assigned) {
                eventSink.record(timestamp, new MvnGoalInputsImplementation_1_0(id, implementation.fingerprint));
            }
            return id;
        }

        private long propertyNamesId(EventTimestamp timestamp, FingerprintResult result, List<String> inputFilePropertyNames) {
            // The key combines the value-property names, the file-property names from the visitor
            // (sorted by name) and a copy of the entry names. Goals with identical name sets
            // therefore map to one key.
            PropertyNames propertyNamesValue = new PropertyNames(IoUtils.keyList(result.getFingerprints()),
                    inputFilePropertyNames, new ArrayList<>(result.getEntryNames()));
            IdStore.IdAssignment lookup = propertyNames.assignIdTracked(propertyNamesValue);
            long id = lookup.id;
            if (lookup.assigned) {
                eventSink.record(timestamp,
                        new MvnGoalInputsPropertyNames_1_0(id, propertyNamesValue.names,
                                propertyNamesValue.inputFilePropertyNames,
                                propertyNamesValue.entryNames));
            }
            return id;
        }

        private long valueInputsId(EventTimestamp timestamp, List<byte[]> values) {
            // The values come from the same fingerprint map as the names in propertyNamesId, so
            // their positions line up with those names.
            IdStore.IdAssignment lookup = valueProperties.assignIdTracked(new ValueHashes(values));
            long id = lookup.id;
            if (lookup.assigned) {
                eventSink.record(timestamp, new MvnGoalInputsValueProperties_1_0(id, values));
            }
            return id;
        }

        private List<Long> fileInputIds(EventTimestamp timestamp, List<FileFingerprint> values) {
            // With no file properties there are no lookups and no events, and the finished event
            // gets an empty id list.
            if(values.isEmpty()) {
                return Collections.emptyList();
            }
            List<Long> ids = new ArrayList<>(values.size());
            for (FileFingerprint property : values) {
                List<Long> rootIds = new ArrayList<>(property.roots.size());
                for (FilePropertyRoot root : property.roots) {
                    // Roots get their ids first, and their events are recorded before the property
                    // event that lists those ids.
                    IdStore.IdAssignment lookup = fileRoots.assignIdTracked(root);
                    long id = lookup.id;
                    rootIds.add(id);
                    if (lookup.assigned) {
                        eventSink.record(timestamp, new MvnGoalInputsFilePropertyRoot_1_0(id, root.fileRef, root.rootHash, root.children));
                    }
                }
                // The key carries the root ids as well as the roots, so two properties match only
                // when both agree.
                FileProperty normalized = new FileProperty(property.fingerprint, property.strategy, rootIds, property.roots);
                IdStore.IdAssignment lookup = fileProperties.assignIdTracked(normalized);
                // The ids follow the order of values, which is the visitor's name order.
                ids.add(lookup.id);
                if (lookup.assigned) {
                    eventSink.record(timestamp, new MvnGoalInputsFileProperty_1_0(lookup.id, property.strategy, property.fingerprint, rootIds));
                }
            }
            return ids;
        }

        private void recordGoalExecution(GoalExecution goalExecutionResult) {
            // The capture flag decides whether the visitor builds roots and children. It is read
            // for each result and also reported in the setting event.
            boolean captureGoalInputFiles = aggregateBuildScanConfiguration.isCaptureGoalInputFiles();
            InputFilePropertyVisitor visitor = new InputFilePropertyVisitor(eventListenerContext.require(FileRefFactory.class), captureGoalInputFiles);
            // collect drives the visitor's callbacks, and its map is read right after.
            goalExecutionResult.result.collect(visitor);
            Map<String, FileFingerprint> inputFileProperties = visitor.propertiesByName;

            // Order matters here: each helper records its definition event with its matching
            // timestamp, and all of them run before the finished event that refers to their ids.
            long implementationId = implementationId(goalExecutionResult.timestamps.startTimestamp, goalExecutionResult.result);
            long propertyNamesId = propertyNamesId(goalExecutionResult.timestamps.propertyNamesTimestamp, goalExecutionResult.result, IoUtils.keyList(inputFileProperties));
            long valueInputsId = valueInputsId(goalExecutionResult.timestamps.valueInputsTimestamp, IoUtils.valueList(goalExecutionResult.result.getFingerprints()));
            List<Long> fileInputsIds = fileInputIds(goalExecutionResult.timestamps.fileInputsTimestamp, IoUtils.valueList(inputFileProperties));

            // The capture setting is emitted only once, before the first finished event
            if(settingWritten.compareAndSet(false, true)) {
                eventSink.record(goalExecutionResult.timestamps.finishedTimestamp, new MvnGoalInputsFileFingerprintSetting_1_0(captureGoalInputFiles));
            }
            // Carries the overall fingerprint and the four ids, each already defined by an earlier
            // event from this goal or from an earlier one.
            eventSink.record(goalExecutionResult.timestamps.finishedTimestamp, new MvnGoalInputsFingerprintingFinished_1_1(goalExecutionResult.goalExecutionId, goalExecutionResult.result.getFingerprint(), implementationId, propertyNamesId, valueInputsId, fileInputsIds));
        }
    }

}
