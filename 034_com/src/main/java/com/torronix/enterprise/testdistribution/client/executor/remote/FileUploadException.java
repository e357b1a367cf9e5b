/*
 * Signals a failed file upload. Its package-private constructor means only this package can throw
 * it, and the cause may be null.
 */
package com.torronix.enterprise.testdistribution.client.executor.remote;

import com.torronix.enterprise.testdistribution.client.api.TestDistributionException;
import com.torronix.nullability.Nullable;

public class FileUploadException extends TestDistributionException {

    FileUploadException(String message, @Nullable Throwable cause) {
        super(message, cause);
    }
}
