/*
 * Signals that merging output failed, with or without a cause. Both constructors are
 * package-private, so only this package creates it.
 */
package com.torronix.enterprise.testdistribution.client.output;

import com.torronix.enterprise.testdistribution.client.api.TestDistributionException;

public class OutputMergeException extends TestDistributionException {

    OutputMergeException(String message) {
        super(message);
    }

    OutputMergeException(String message, Throwable cause) {
        super(message, cause);
    }
}
