/*
 * Builds the four file-batch transfer events, a started and a finished event for each of input and
 * output, and returns each as the shared Event type so callers need not know the concrete classes.
 * Started events carry a timestamp and batch id, with output ones also taking an executor id,
 * while finished events carry the list of transfers.
 */
package com.torronix.maven.scan.extension.test.event;

import com.torronix.maven.scan.extension.test.event.testdistribution.InputFileBatchTransferFinishedEvent;
import com.torronix.maven.scan.extension.test.event.testdistribution.InputFileBatchTransferStartedEvent;
import com.torronix.maven.scan.extension.test.event.testdistribution.OutputFileBatchTransferFinishedEvent;
import com.torronix.maven.scan.extension.test.event.testdistribution.OutputFileBatchTransferStartedEvent;
import com.torronix.maven.scan.extension.test.listener.obfuscated.event.Event;

import java.util.List;

public class MvnFileTransferEventFactory {
    public Event outputBatchStartedEvent(long timestamp, long batchId, long executorId) {
        return new OutputFileBatchTransferStartedEvent(timestamp, batchId, executorId);
    }

    /**
     * Neither finished event takes an executor id, so the batchId is the only value it shares with
     * the started event of the same batch.
     */
    public Event outputBatchFinishedEvent(long timestamp, List<Object> fileTransfers, long batchId) {
        return new OutputFileBatchTransferFinishedEvent(timestamp, fileTransfers, batchId);
    }

    public Event inputBatchStartedEvent(long timestamp, long batchId) {
        return new InputFileBatchTransferStartedEvent(timestamp, batchId);
    }

    public Event inputBatchFinishedEvent(long timestamp, List<Object> fileTransfers, long batchId) {
        return new InputFileBatchTransferFinishedEvent(timestamp, fileTransfers, batchId);
    }
}
