/*
 * Builds the start and finish events for input and output file batch transfers. Each method passes
 * its arguments unchanged to the matching event constructor and returns the event through one
 * shared return type. No state is kept between calls.
 */
package com.torronix.maven.scan.extension.test.event;

import com.torronix.maven.scan.extension.test.event.testdistribution.InputFileBatchTransferFinishedEvent;
import com.torronix.maven.scan.extension.test.event.testdistribution.InputFileBatchTransferStartedEvent;
import com.torronix.maven.scan.extension.test.event.testdistribution.OutputFileBatchTransferFinishedEvent;
import com.torronix.maven.scan.extension.test.event.testdistribution.OutputFileBatchTransferStartedEvent;
import com.torronix.maven.scan.extension.test.listener.obfuscated.l.a;

import java.util.List;

public class MvnFileTransferEventFactory {

    /**
     * The output start event carries a worker id and an id, while the finish event drops the
     * worker and carries the transfer list and a batch id.
     */
    public a outputBatchStartedEvent(long timestamp, long workerId, long id) {
        return new OutputFileBatchTransferStartedEvent(timestamp, workerId, id);
    }

    public a outputBatchFinishedEvent(long timestamp, List<Object> outputFileTransfers, long batchId) {
        return new OutputFileBatchTransferFinishedEvent(timestamp, outputFileTransfers, batchId);
    }

    /**
     * Unlike the output start event, the input start event carries no id, only the worker. Its
     * finish event is keyed by a send operation id.
     */
    public a inputBatchStartedEvent(long timestamp, long workerId) {
        return new InputFileBatchTransferStartedEvent(timestamp, workerId);
    }

    public a inputBatchFinishedEvent(long timestamp, List<Object> inputBatchTransfers, long sendOperationId) {
        return new InputFileBatchTransferFinishedEvent(timestamp, inputBatchTransfers, sendOperationId);
    }

}
