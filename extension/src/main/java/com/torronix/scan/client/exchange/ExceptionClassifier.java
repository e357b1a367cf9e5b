package com.torronix.scan.client.exchange;

import java.io.IOException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

/**
 * A network error and whether trying the request again may help. An unknown host or a failed TLS
 * connection stays as it is on a retry; other I/O errors (refused or reset connections, timeouts)
 * may not.
 */
public final class ExceptionClassifier {

    public final boolean retryable;
    public final Exception exception;

    private ExceptionClassifier(boolean retryable, Exception exception) {
        this.retryable = retryable;
        this.exception = exception;
    }

    public static ExceptionClassifier classify(Exception exception) {
        boolean retryable = exception instanceof IOException
            && !(exception instanceof UnknownHostException)
            && !(exception instanceof SSLException);
        return new ExceptionClassifier(retryable, exception);
    }
}
